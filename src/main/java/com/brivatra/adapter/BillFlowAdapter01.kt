/*
 * Lists bill-flow groups, one row per year, and each row holds a nested vertical list of that
 * year's records drawn by BillFlowAdapter02. Every bind builds a fresh layout manager and child
 * adapter from items[position].records, which must be non-null. The divider under the last row is
 * hidden.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.BillFlowModel01
import java.util.ArrayList

class BillFlowAdapter01(private val context: Context, private val items: ArrayList<BillFlowModel01>) : RecyclerView.Adapter<BillFlowAdapter01.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bill_flow01, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Shows the year followed by the year character.
        holder.itemView.findViewById<TextView>(R.id.item_tv).text = items[position].year + "年"
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        manager.reverseLayout = false
        holder.itemView.findViewById<RecyclerView>(R.id.item_recycler).layoutManager = manager
        holder.itemView.findViewById<RecyclerView>(R.id.item_recycler).adapter = BillFlowAdapter02(context, items[position].records!!)
        // With nested scrolling off, the inner list does not scroll on its own and moves with the
        // outer list instead.
        holder.itemView.findViewById<RecyclerView>(R.id.item_recycler).isNestedScrollingEnabled = false
        holder.itemView.findViewById<RecyclerView>(R.id.item_recycler).isFocusableInTouchMode = false
        // With three groups, rows 0 and 1 keep their divider and row 2 hides it.
        if (position == items.size - 1) {
            holder.itemView.findViewById<View>(R.id.item_view).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.item_view).visibility = View.VISIBLE
        }
    }

    /**
     * Each position is its own view type, so a holder is only reused for the same group.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
