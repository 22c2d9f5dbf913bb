/*
 * Displays product records in a RecyclerView, with one inflated item_sort02 row per record, and
 * forwards row taps to a single registered OnItemClickListener. Rows are filled only in
 * onBindViewHolder, from the shared items list. setOnItemClickListener must be called before the
 * first tap, because the click handler dereferences the listener without a check.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.ProductListModel
import com.brivatra.utils.ImageLoader
import java.util.ArrayList

class SortAdapter02(private val context: Context, private val items: ArrayList<ProductListModel.RecordsBean>) : RecyclerView.Adapter<SortAdapter02.ViewHolder>() {
    private var listener : OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sort02, null))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returning the position makes every row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // showPicUrls must be non-null, and only the text before the first comma is loaded, so
        // "a.jpg,b.jpg" loads a.jpg.
        ImageLoader.loadImage(context, items[i].showPicUrls!!.split(",")[0], viewHolder.itemView.findViewById<ImageView>(R.id.item_img))

        // 是否支持防伪溯源
        if (items[i].traceQrcodeUrl == null || items[i].traceQrcodeUrl == "") {
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.item_rl).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.item_rl).visibility = View.VISIBLE
        }
        viewHolder.itemView.findViewById<TextView>(R.id.item_tv1).text = items[i].name

        // type 为 0 时按人民币显示价格，否则按熊掌显示
        if (items[i].type == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv2).text = "¥" + (items[i].unitPrice / 100)
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv2).text = "${(items[i].unitPrice / 100).toInt()}熊掌"
        }

        // This throws if no listener has been set; the lambda captures i as of this bind, so the
        // callback receives that position.
        viewHolder.itemView.setOnClickListener { listener!!.onItemClick(i) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position : Int)
    }
}
