/*
 * Binds shipping address records to rows showing recipient, phone, full address and a default
 * badge. Each row has three tap targets, routed to the single OnShippingAddressActionListener: the
 * left block selects, item_tv4 sets the default, and item_ll_del deletes. All three report the
 * position captured when the row was bound, so the listener must be set before any tap. After
 * changing the list, the caller must notify the adapter so that positions, badges and the last-row
 * divider are bound again.
 */
package com.brivatra.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.ShippingAddressModel
import com.brivatra.view.MyRecyclerViewItem

class ShippingAddressAdapter(private val context: Context, private val list: MutableList<ShippingAddressModel.RecordsBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface OnShippingAddressActionListener { fun onItemClick(position: Int)
        fun onSetDefault(position: Int)
        fun onDelete(position: Int)
    }
    private var actionListener: OnShippingAddressActionListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { bindViewHolder(holder as ViewHolder, position) }
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder { return createItemViewHolder(group, viewType) }
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { val view = LayoutInflater.from(context).inflate(R.layout.item_shipping_address, null); return ViewHolder(view) }
    override fun getItemCount(): Int { return list.size }

    @SuppressLint("SetTextI18n")
    fun bindViewHolder(holder: ViewHolder, position: Int) {
        // Every bind starts by calling closeItem on the row's MyRecyclerViewItem, so a row bound
        // again starts closed.
        holder.itemView.findViewById<MyRecyclerViewItem>(R.id.item_recyclerviewitem).closeItem()

        holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "收件人：" +list[position].receiverName
        holder.itemView.findViewById<TextView>(R.id.item_tv2).text = list[position].receiverPhone
        // The address line is the prefix followed by provinceName, cityName, countryName and
        // receiverAddress, joined with no separators.
        holder.itemView.findViewById<TextView>(R.id.item_tv3).text = "地址：" +list[position].provinceName +list[position].cityName +list[position].countryName + list[position].receiverAddress

        // Only an isDefault value of 1 shows the default badge card, and any other value hides it
        // with GONE.
        if(list[position].isDefault==1) holder.itemView.findViewById<CardView>(R.id.item_card2).visibility = View.VISIBLE
        else holder.itemView.findViewById<CardView>(R.id.item_card2).visibility = View.GONE

        //选择
        holder.itemView.findViewById<LinearLayout>(R.id.item_ll_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionListener!!.onItemClick(position)
            }
        })

        //设置默认
        holder.itemView.findViewById<TextView>(R.id.item_tv4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionListener!!.onSetDefault(position)
            }
        })
        //删除
        holder.itemView.findViewById<LinearLayout>(R.id.item_ll_del).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The row is closed before onDelete is reported.
                holder.itemView.findViewById<MyRecyclerViewItem>(R.id.item_recyclerviewitem).closeItem()
                // position is captured at bind time, so after removing a record the caller must
                // bind the remaining rows again, or later taps report shifted indices.
                actionListener!!.onDelete(position)
            }
        })

        // The divider is hidden only on the last row. With 3 records, position 2 hides it while 0
        // and 1 show it. A row that stops being last needs a new bind to show it again.
        if(position ==list.size-1) holder.itemView.findViewById<View>(R.id.item_view).visibility = View.GONE
        else holder.itemView.findViewById<View>(R.id.item_view).visibility = View.VISIBLE
    }
    fun setOnItemClickListener(listener: OnShippingAddressActionListener) { actionListener = listener }
    override fun getItemViewType(position: Int): Int { return position }

}
