/*
 * Shows the name of each LogisticsListModel as a row in a RecyclerView and reports which row was
 * tapped by its position. The host passes in the list, then calls setOnItemClickListener before
 * any row can be tapped, because the click handler set in onBindViewHolder uses that listener
 * without a null check.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivatra.R
import com.brivatra.entity.LogisticsListModel
import kotlinx.android.synthetic.main.item_choose_logistics.view.*

class ChooseLogisticsAdapter(
        private val context: Context,
        private val list: List<LogisticsListModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Stays null until setOnItemClickListener is called, and is shared by every row's click
    // handler.
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_choose_logistics, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.item_tv.text = list[position].name
        // The callback gets the position captured at bind time, which indexes the same list that
        // supplied the name.
        holder.itemView.setOnClickListener { itemClickListener!!.onItemClick(position) }
    }

    // Each position gets its own view type
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
