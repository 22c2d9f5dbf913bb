/*
 * Draws one year's bill-flow records as rows showing a type label, a signed amount, the order
 * number and a shortened timestamp. The type code sets both the label and the sign. Codes 1 and 6
 * are shown with a minus in textColor0, and codes 2 to 5 with a plus in the default textColor3. It
 * serves as the nested adapter inside each BillFlowAdapter01 row.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.BillFlowModel02
import java.util.ArrayList

class BillFlowAdapter02(private val context: Context, private val items: ArrayList<BillFlowModel02.RecordsBean>) : RecyclerView.Adapter<BillFlowAdapter02.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bill_flow02, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Sets the default colour first so only the minus branches change it, and every other row
        // keeps textColor3.
        holder.itemView.findViewById<TextView>(R.id.item_tv2).setTextColor(context.resources.getColor(R.color.textColor3))
        // A type outside 1 to 6 matches no branch and leaves the label and amount text untouched.
        when (items[position].type) {
            1 -> {
                holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "订单消费"
                // The amount is divided by 100 before the sign goes in front, so a stored 2500 is
                // shown as 25 after the minus.
                holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "-" + items[position].amount / 100
                holder.itemView.findViewById<TextView>(R.id.item_tv2).setTextColor(context.resources.getColor(R.color.textColor0))
            }
            2 -> {
                holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "订单退款"
                holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "+" + items[position].amount / 100
            }
            3 -> {
                holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "红包"
                holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "+" + items[position].amount / 100
            }
            4 -> {
                holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "返佣"
                holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "+" + items[position].amount / 100
            }
            5 -> {
                holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "分佣"
                holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "+" + items[position].amount / 100
            }
            6 -> {
                holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "提现消费"
                holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "-" + items[position].amount / 100
                holder.itemView.findViewById<TextView>(R.id.item_tv2).setTextColor(context.resources.getColor(R.color.textColor0))
            }
        }
        // The order number goes after a fixed number label.
        holder.itemView.findViewById<TextView>(R.id.item_tv3).text = "编号：" + items[position].orderSn
        // Drops the first five characters of dateTime, and a null dateTime or one shorter than
        // five characters throws.
        holder.itemView.findViewById<TextView>(R.id.item_tv4).text = items[position].dateTime!!.subSequence(5, items[position].dateTime!!.length).toString()
    }

    /**
     * Each position is its own view type, so a holder is only reused for the same record.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
