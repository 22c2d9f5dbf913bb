/*
 * Binds a list of order records to RecyclerView rows, each showing a shop name, a status label
 * with up to two action buttons, a total price and a nested list of product rows.
 * onCreateViewHolder inflates the outer row layout, and onBindViewHolder casts the holder and
 * passes it to bindOrderItem, which sets every view from the record at that position. Taps on row
 * areas and buttons are routed by position to a single OnOrderClickListener. That listener must be
 * set through setOnItemClickListener before any bound view is tapped, because the handlers
 * dereference it with !!.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.MyOrderModel
import com.brivatra.utils.ImageLoader
import java.util.ArrayList

/**
 * The list is kept by reference and read on every count and bind, so changes the caller makes to
 * it show only after the adapter is notified through RecyclerView's notify methods.
 */
class MyOrderAdapter(private val context: Context, private val orders: ArrayList<MyOrderModel.RecordsBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always returns this adapter's ViewHolder.
        bindOrderItem(holder as ViewHolder?, position)
    }

    override fun getItemViewType(position: Int): Int {
        // Using the position as the view type gives each row its own type, so a recycled holder is
        // only reused for the same position. For example, 20 orders produce 20 distinct types and
        // 20 separately inflated rows.
        return position
    }

    fun createItemViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // With a null root, the layout_* attributes of the layout's root element are dropped,
        // because there is no parent to generate LayoutParams from; parent is not used here.
        var view = LayoutInflater.from(context).inflate(R.layout.item_my_order01, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orders.size
    }


    /**
     * Visibility and colour defaults are reset before the status switch, so a holder last bound to
     * a DONE or CANCEL row does not keep its hidden views. The total is totalRmbFee plus
     * totalXbFee in hundredths, divided by 100f and shown with Float.toString. For example, 1250 +
     * 300 becomes "15.5", not "15.50".
     */
    fun bindOrderItem(holder: ViewHolder?, position: Int) {
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv1) as TextView).text = orders[position].shop!!.shopName
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv3) as TextView).text = "共${orders[position].orderItems!!.size}件商品"
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv4) as TextView).text = ((orders[position].totalRmbFee + orders[position].totalXbFee) / 100f).toString()
        // Logs the computed total next to the text just written to item_tv4.
        Log.i("ssssssssss", "${(orders[position].totalRmbFee + orders[position].totalXbFee) / 100f}                ${(holder!!.itemView.findViewById<TextView>(R.id.item_tv4) as TextView).text}")
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).visibility = View.VISIBLE
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).visibility = View.VISIBLE
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).setTextColor(context.resources.getColor(R.color.colorMain))
        (holder!!.itemView.findViewById<LinearLayout>(R.id.item_ll_btn) as LinearLayout).visibility = View.VISIBLE
        (holder!!.itemView.findViewById<CardView>(R.id.item_card) as CardView).visibility = View.VISIBLE
        // A status not listed here keeps the defaults set above, along with whatever label and
        // button text the views already held. WAIT_SEND_SHIP hides the card and leaves item_tv6's
        // text unchanged. DONE hides both buttons, while CANCEL hides the button row but only
        // clears the button texts.
        when (orders[position].orderStatus) {
            "WAIT_PAY" -> {
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).text = "待付款"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).text = "取消订单"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).text = "去付款"
            }
            "WAIT_SEND_SHIP" -> {
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).text = "待发货"
                (holder!!.itemView.findViewById<CardView>(R.id.item_card) as CardView).visibility = View.GONE
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).text = "联系商家"
            }
            "WAIT_CONFIRM_SHIP" -> {
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).text = "待收货"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).text = "查看物流"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).text = "确认收货"
            }
            "WAIT_COMMENT" -> {
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).text = "待评价"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).text = "查看物流"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).text = "去评价"
            }
            "DONE" -> {
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).text = "已完成"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).setTextColor(context.resources.getColor(R.color.textColor0))
                (holder!!.itemView.findViewById<LinearLayout>(R.id.item_ll_btn) as LinearLayout).visibility = View.GONE
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).visibility = View.GONE
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).visibility = View.GONE
            }
            "CANCEL" -> {
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).text = "交易关闭"
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv2) as TextView).setTextColor(context.resources.getColor(R.color.textColor0))
                (holder!!.itemView.findViewById<LinearLayout>(R.id.item_ll_btn) as LinearLayout).visibility = View.GONE
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).text = ""
                (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).text = ""
            }
        }

        (holder!!.itemView.findViewById<LinearLayout>(R.id.item_ll) as LinearLayout).removeAllViews()
        // removeAllViews above keeps a rebind from appending duplicate product rows. Each bind
        // inflates one fresh child per order item and throws if orderItems is null.
        for (i in 0 until orders[position].orderItems!!.size) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_my_order02, null)
            val item_rl = view.findViewById<RelativeLayout>(R.id.item_ll1)
            val item_img = view.findViewById<ImageView>(R.id.item_image)
            val item_tv1 = view.findViewById<TextView>(R.id.item_tv1)
            val item_tv2 = view.findViewById<TextView>(R.id.item_tv2)
            val item_tv3 = view.findViewById<TextView>(R.id.item_tv3)
            val item_tv4 = view.findViewById<TextView>(R.id.item_tv4)
            // Only the first of the comma-separated image URLs is shown
            ImageLoader.loadImage(context, orders[position].orderItems!![i].productImg!!.split(",")[0], item_img)
            item_tv1.text = orders[position].orderItems!![i].productName
            if (orders[position].orderItems!![i].type == 0) {
                // For type 0, unitPrice 1999 shows as "¥19.99".
                item_tv2.text = "¥${orders[position].orderItems!![i].unitPrice / 100F}"
            } else {
                // toInt truncates toward zero, so unitPrice 1999 shows as "19熊掌".
                item_tv2.text = "${(orders[position].orderItems!![i].unitPrice / 100F).toInt()}熊掌"
            }
            item_tv3.text = "X${orders[position].orderItems!![i].quantity}"
            item_tv4.visibility = View.VISIBLE
            // afterSaleStatus 0 defers to auditingStatus: a value of 2 shows "退款失败" and anything
            // else shows "审核中". Values 1, 2 and 3 each have their own label, and any other value
            // hides the label.
            if (orders[position].orderItems!![i].afterSaleStatus == 0) {
                if (orders[position].orderItems!![i].auditingStatus!!.toInt() == 2) {
                    item_tv4.text = "退款失败"
                } else {
                    item_tv4.text = "审核中"
                }
            } else if (orders[position].orderItems!![i].afterSaleStatus == 1) {
                item_tv4.text = "退款成功"
            } else if (orders[position].orderItems!![i].afterSaleStatus == 2) {
                item_tv4.text = "退款失败"
            } else if (orders[position].orderItems!![i].afterSaleStatus == 3) {
                item_tv4.text = "退款关闭"
            } else {
                item_tv4.visibility = View.GONE
            }

            // The row is hidden only when auditStatus and status are both 0; every other
            // combination shows it.
            if (orders[position].orderItems!![i].auditStatus == 0) {
                if (orders[position].orderItems!![i].status == 0) {
                    item_rl.visibility = View.GONE
                } else {
                    item_rl.visibility = View.VISIBLE
                }
            } else {
                item_rl.visibility = View.VISIBLE
            }

            (holder!!.itemView.findViewById<LinearLayout>(R.id.item_ll) as LinearLayout).addView(view)
        }

        // The divider is hidden only on the last row of a list with at least three rows. With 3
        // orders, position 2 hides it; with 2 orders, position 1 keeps it, because 1 > 1 is false.
        if (position > 1 && position == orders.size - 1) {
            (holder!!.itemView.findViewById<View>(R.id.item_view) as View).visibility = View.GONE
        } else {
            (holder!!.itemView.findViewById<View>(R.id.item_view) as View).visibility = View.VISIBLE
        }
        (holder!!.itemView.findViewById<LinearLayout>(R.id.item_ll1) as LinearLayout).setOnClickListener {
            // position is captured when the row is bound, and the click throws if no listener has
            // been set by then.
            listener!!.onItemClick(position)
        }
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv5) as TextView).setOnClickListener {
            // item_tv5 reports onTraceClick whatever text the status switch gave it.
            listener!!.onTraceClick(position)
        }
        (holder!!.itemView.findViewById<TextView>(R.id.item_tv6) as TextView).setOnClickListener {
            // item_tv6 reports onActionClick whatever text the status switch gave it.
            listener!!.onActionClick(position)
        }
        (holder!!.itemView.findViewById<RelativeLayout>(R.id.item_ll02) as RelativeLayout).setOnClickListener {
            // item_ll02 reports onDetailClick with the captured position.
            listener!!.onDetailClick(position)
        }
    }

    /**
     * Only one listener is held; each call to setOnItemClickListener replaces the previous one.
     */
    private var listener: OnOrderClickListener? = null

    /**
     * Each callback receives the adapter position captured at bind time. item_ll1 maps to
     * onItemClick, item_ll02 to onDetailClick, item_tv5 to onTraceClick and item_tv6 to
     * onActionClick.
     */
    interface OnOrderClickListener {
        fun onItemClick(position: Int)

        fun onDetailClick(position: Int)

        fun onTraceClick(position: Int)

        fun onActionClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnOrderClickListener) {
        this.listener = listener
    }

    /**
     * The holder caches no views, so bindOrderItem looks up every child with findViewById on each
     * bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
