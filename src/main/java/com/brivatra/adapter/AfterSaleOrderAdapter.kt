/*
 * Binds after-sale (refund) records into RecyclerView rows. onCreateViewHolder inflates
 * item_after_sale_order, and onBindViewHolder casts to the nested ViewHolder. It then fills the
 * shop name, first product image, name, price, quantity, refund type and a status label from the
 * record at that position. Taps on three areas of each row go to the OnItemClickListener given
 * through setOnItemClickListener.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.AfterSaleOrderModel
import com.brivatra.utils.ImageLoader

class AfterSaleOrderAdapter(private val context: Context,
                            private val records: ArrayList<AfterSaleOrderModel.RecordsBean>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setOnItemClickListener is called; the click handlers dereference it with !!, so a
     * tap before that throws.
     */
    private var listener: OnItemClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int
            = records.size

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for that same
     * position.
     */
    override fun getItemViewType(position: Int): Int
            =  position

    fun createHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_after_sale_order, null)
        return ViewHolder(view)
    }

    /**
     * Every view reads records[position]; shop and productImg must be non-null or the !! throws.
     */
    fun bindHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.item_tv1).text = records[position].shop!!.shopName

        // productImg is a comma-separated list and only the text before the first comma is loaded;
        // a value with no comma is used whole.
        ImageLoader.loadImage(
                context,
                records[position].productImg!!.split(",")[0],
                holder.itemView.findViewById<ImageView>(R.id.item_img1)
        )
        holder.itemView.findViewById<TextView>(R.id.item_tv2).text = records[position].productName

        // The shown price is unitPrice divided by 100. Type 0 prefixes ¥; any other type truncates
        // the quotient with toInt() and appends 熊掌.
        if (records[position].productType == 0 ){  //商品类型 0、现金 1、积分
            holder.itemView.findViewById<TextView>(R.id.item_tv3).text = "¥" + records[position].unitPrice /100
        }else{
            holder.itemView.findViewById<TextView>(R.id.item_tv3).text = (records[position].unitPrice /100).toInt().toString() + "熊掌"
        }
        holder.itemView.findViewById<TextView>(R.id.item_tv4).text = "X" + records[position].quantity

        // item_rl is hidden only when auditStatus and shopStatus are both 0; auditStatus is a
        // different field from the auditingStatus read below.
        if (records[position].auditStatus == 0 && records[position].shopStatus == 0){
            holder.itemView.findViewById<RelativeLayout>(R.id.item_rl).visibility = View.GONE
        }else{
            holder.itemView.findViewById<RelativeLayout>(R.id.item_rl).visibility = View.VISIBLE
        }

        if (records[position].type == 0) { //售后类型 0、仅退款 1、退货退款
            holder.itemView.findViewById<ImageView>(R.id.item_img2).setImageResource(R.mipmap.icon_shouhou_jtk)
            holder.itemView.findViewById<TextView>(R.id.item_tv5).text = "仅退款"
        }else{
            holder.itemView.findViewById<ImageView>(R.id.item_img2).setImageResource(R.mipmap.icon_shouhou_tkth)
            holder.itemView.findViewById<TextView>(R.id.item_tv5).text = "退货退款"
        }

        // For status 0 the label comes from auditingStatus, and statuses 3 and 4 share one label.
        // Any status or auditingStatus value outside these cases leaves item_tv6 unchanged.
        if (records[position].status == 0){ //1、退款成功 2、退款失败 3、4 退款关闭
            if (records[position].auditingStatus == 0 ){ //0、待审核 1、审核通过 2、退款失败
                holder.itemView.findViewById<TextView>(R.id.item_tv6).text = "待审核"
            }else if (records[position].auditingStatus == 1){
                holder.itemView.findViewById<TextView>(R.id.item_tv6).text = "审核通过  未退款"
            }else if (records[position].auditingStatus == 2){
                holder.itemView.findViewById<TextView>(R.id.item_tv6).text = "退款失败"
            }
        }else if (records[position].status == 1) {
            holder.itemView.findViewById<TextView>(R.id.item_tv6).text = "退款成功"
        }else if (records[position].status == 2){
            holder.itemView.findViewById<TextView>(R.id.item_tv6).text = "退款失败"
        }else if (records[position].status == 3 || records[position].status == 4){
            holder.itemView.findViewById<TextView>(R.id.item_tv6).text = "退款关闭"
        }

        // The divider is hidden on the last row only; with 5 records, that is position 4.
        if (position == records.size -1){
            holder.itemView.findViewById<View>(R.id.item_view).visibility = View.GONE
        }else{
            holder.itemView.findViewById<View>(R.id.item_view).visibility = View.VISIBLE
        }

        // Each handler passes the position captured at bind time; item_ll01 and item_card2 both
        // report onItemClick.
        holder.itemView.findViewById<LinearLayout>(R.id.item_ll01).setOnClickListener {
            listener!!.onItemClick(position)
        }

        holder.itemView.findViewById<TextView>(R.id.item_card2).setOnClickListener {
            listener!!.onItemClick(position)
        }

        // Only this area reports onItemSecondaryClick.
        holder.itemView.findViewById<LinearLayout>(R.id.item_ll).setOnClickListener {
            listener!!.onItemSecondaryClick(position)
        }
    }

    interface  OnItemClickListener {
        fun onItemClick(position: Int)
        fun onItemSecondaryClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.listener = listener
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view){

        }
    }
}
