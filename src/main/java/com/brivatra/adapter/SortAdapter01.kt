/*
 * Shows a column of SortModel names in which flagged entries are highlighted. Each bind first
 * applies the plain look (transparent background, textColor2, not bold), then switches to
 * colorBackground2, colorMain and fake bold if isBool is set. Taps forward only the position to
 * OnSortItemClickListener, which must be set beforehand. The adapter never changes isBool itself,
 * so a highlight moves only when rows are rebound after the flags change.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivatra.R
import com.brivatra.entity.SortModel

class SortAdapter01(
    private val context: Context,
    private val items: ArrayList<SortModel>
) : RecyclerView.Adapter<SortAdapter01.ViewHolder>() {

    private var listener: OnSortItemClickListener? = null

    interface OnSortItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnSortItemClickListener) {
        this.listener = listener
    }

    /**
     * One view type per position, so holders are only reused for the same row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.item_tv).text = items[position].name

        // The plain style is applied before the isBool check, so a rebound row whose flag was
        // cleared loses its earlier highlight.
        holder.itemView.findViewById<TextView>(R.id.item_tv).setBackgroundResource(R.color.colorTransparent)
        holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.textColor2))
        holder.itemView.findViewById<TextView>(R.id.item_tv).paint.isFakeBoldText = false
        if (items[position].isBool) {
            holder.itemView.findViewById<TextView>(R.id.item_tv).setBackgroundResource(R.color.colorBackground2)
            holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.colorMain))
            holder.itemView.findViewById<TextView>(R.id.item_tv).paint.isFakeBoldText = true
        }

        holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener {
            listener!!.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_sort01, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
