/*
 * Lists withdrawal records in a RecyclerView, mapping each record's type and status codes to fixed
 * labels and showing its amount, serial number and creation time. It has no click handling, and
 * all row content comes from the records list passed to the constructor.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.WithdrawalsRecordModel
import java.util.ArrayList

class WithdrawalsRecordAdapter(private val context: Context, private val records: ArrayList<WithdrawalsRecordModel.RecordsBean>) : RecyclerView.Adapter<WithdrawalsRecordAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_withdrawals_record, null))
    }

    /**
     * Each position gets its own view type, so holders are reused only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // 提现方式 0微信 其他支付宝
        if (records[i].type == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv1).text = "微信：${records[i].account}"
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv1).text = "支付宝：${records[i].account}"
        }

        // 审核状态 0审核中 1提现成功 其他提现失败
        if (records[i].status == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv2).text = "提现审核中"
        } else if (records[i].status == 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv2).text = "提现成功"
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.item_tv2).text = "提现失败"
        }

        // amount is divided by 100 before display, with no currency sign or formatting.
        viewHolder.itemView.findViewById<TextView>(R.id.item_tv3).text = (records[i].amount / 100).toString()
        viewHolder.itemView.findViewById<TextView>(R.id.item_tv4).text = "流水编号：${records[i].withdrawSn}"
        viewHolder.itemView.findViewById<TextView>(R.id.item_tv5).text = records[i].createTime

        // Hides the divider on the last row only; with one record, index 0 is the last, so no
        // divider shows. The else branch restores the divider when a holder is rebound.
        if (i == records.size - 1) {
            viewHolder.itemView.findViewById<View>(R.id.item_view).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<View>(R.id.item_view).visibility = View.VISIBLE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
