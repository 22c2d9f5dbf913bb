/*
 * Binds message records into rows that show the creation time and the content parsed as HTML, with
 * separators hidden at the list ends. Taps on a row and taps on its delete area are reported by
 * position. Each bind first resets item_recyclerviewitem with closeItem() before filling it, so a
 * reused row starts from its closed state.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivatra.R
import com.brivatra.entity.MessageListModel
import kotlinx.android.synthetic.main.item_message_list.view.*

class MessageListAdapter(
        private val context: Context,
        private val list: ArrayList<MessageListModel.RecordsBean>
) : RecyclerView.Adapter<MessageListAdapter.ViewHolder>() {
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_message_list, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.item_recyclerviewitem.closeItem()
        holder.itemView.item_tv2.text = list[position].createTime
        // Html.fromHtml turns markup in the content into styled text, so tags appear as formatting
        // rather than as literal characters.
        holder.itemView.item_tv3.text = Html.fromHtml(list[position].content)
        // The top separator item_view1 is hidden only on the first row.
        if (position == 0) {
            holder.itemView.item_view1.visibility = View.GONE
        } else {
            holder.itemView.item_view1.visibility = View.VISIBLE
        }
        // The bottom separator item_view2 is hidden only on the last row, and only when there are
        // more than six records. For example, with 7 records it is hidden at position 6, while
        // with 6 records every row keeps it.
        if (list.size - 1 > 5 && position == list.size - 1) {
            holder.itemView.item_view2.visibility = View.GONE
        } else {
            holder.itemView.item_view2.visibility = View.VISIBLE
        }
        // Tapping item_ll calls onItemClick and tapping item_ll_del calls onDeleteClick, both with
        // the bound position. The listener must be set before either tap.
        holder.itemView.item_ll.setOnClickListener { itemClickListener!!.onItemClick(position) }
        holder.itemView.item_ll_del.setOnClickListener { itemClickListener!!.onDeleteClick(position) }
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

        fun onDeleteClick(position: Int)
    }
}
