/*
 * Shows product records as tappable cards in a RecyclerView, using the same image, traceability
 * badge, name and price rules as the sort list, plus an optional commission line. The showRakeBack
 * flag is read on each bind, so setShowRakeBack should be called before the list is bound or be
 * followed by a refresh, because the setter itself triggers no redraw. Taps come only from the
 * item_card view and go to the listener set by setOnItemClickListener, which must be registered
 * first.
 */
package com.brivatra.adapter

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v7.widget.CardView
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
import com.brivatra.utils.MoneyFormatter
import java.util.ArrayList

class StoreDetailsAdapter(private val context: Context, private val items: ArrayList<ProductListModel.RecordsBean>) : RecyclerView.Adapter<StoreDetailsAdapter.ViewHolder>() {

    private var listener : OnItemClickListener? = null
    /**
     * Defaults to false, which hides the commission line on every row.
     */
    private var showRakeBack = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_store_details, null))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * One view type per position, so holders are never shared between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun setShowRakeBack(show : Boolean){
        this.showRakeBack = show
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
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

        // Both branches set visibility, so a row rebound after setShowRakeBack changes drops its
        // earlier state.
        if (showRakeBack) {
            // rakeBackAmount is converted to Double before dividing, so 1250 becomes 12.5 rather
            // than being cut to an integer, and is then passed to MoneyFormatter.
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv3).text = "佣金：¥${MoneyFormatter.formatMoney(items[i].rakeBackAmount.toDouble() / 100)}"
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv3).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv3).visibility = View.GONE
        }

        // Only the card view is clickable, and a missing listener throws on tap.
        viewHolder.itemView.findViewById<CardView>(R.id.item_card).setOnClickListener { listener!!.onItemClick(i) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position : Int)
    }
}
