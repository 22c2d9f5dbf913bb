/*
 * Shows collected records as rows with their first picture, name and price, and reports taps on
 * two areas of a row by position. onBindViewHolder resets item_recyclerviewitem with closeItem(),
 * then fills each field from the record at that position. displayMode is fixed at construction and
 * sets how the price is written for the whole list. setOnItemClickListener must be called before
 * any row is tapped.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivatra.R
import com.brivatra.entity.MyCollectonModel
import com.brivatra.utils.ImageLoader
import kotlinx.android.synthetic.main.item_my_collection.view.*

class MyCollectionAdapter(
        private val context: Context,
        private val list: ArrayList<MyCollectonModel.RecordsBean>,
        private val displayMode: Int
) : RecyclerView.Adapter<MyCollectionAdapter.ViewHolder>() {
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_my_collection, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.item_recyclerviewitem.closeItem()
        // showPicUrls holds comma-separated URLs and only the first entry is loaded. For example,
        // "a.jpg,b.jpg" loads a.jpg. The field must be non-null.
        ImageLoader.loadImage(
                context, list[position].showPicUrls!!.split(",")[0], holder.itemView.item_img
        )
        // item_rl is hidden when auditStatus is 0 and shown for any other value.
        if (list[position].auditStatus == 0) {
            holder.itemView.item_rl.visibility = View.GONE
        } else {
            holder.itemView.item_rl.visibility = View.VISIBLE
        }
        holder.itemView.item_tv1.text = list[position].name
        // When displayMode is 0, the price shows unitPrice divided by 100 after ¥. Any other mode
        // cuts that quotient to a whole number with toInt() and appends 熊掌.
        if (displayMode == 0) {
            holder.itemView.item_tv2.text = "¥${list[position].unitPrice / 100}"
        } else {
            holder.itemView.item_tv2.text =
                    "${(list[position].unitPrice / 100).toInt()}熊掌"
        }
        // item_ll1 reports onItemClick and item_ll2 reports onItemDetailClick, each with the bound
        // position.
        holder.itemView.item_ll1.setOnClickListener { itemClickListener!!.onItemClick(position) }
        holder.itemView.item_ll2.setOnClickListener { itemClickListener!!.onItemDetailClick(position) }
        // The divider item_view is hidden only on the last row, so no line appears below the final
        // record.
        if (position == list.size - 1) {
            holder.itemView.item_view.visibility = View.GONE
        } else {
            holder.itemView.item_view.visibility = View.VISIBLE
        }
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

        fun onItemDetailClick(position: Int)
    }
}
