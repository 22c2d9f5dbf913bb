/*
 * Lists member records with a cropped avatar, a nickname and a masked phone number, with a divider
 * between rows. Unlike the other list adapters, it takes no click listener. Each bind reads
 * headImgUrl and phone with !!, so both must be non-null in every record. Each position gets its
 * own view type, as in the sibling adapters.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivatra.R
import com.brivatra.entity.MyMembersModel
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MoneyFormatter
import kotlinx.android.synthetic.main.item_my_members.view.*

class MyMembersAdapter(
        private val context: Context,
        private val list: ArrayList<MyMembersModel.RecordsBean>
) : RecyclerView.Adapter<MyMembersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_my_members, null)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The avatar goes through ImageLoader.loadCroppedImage, which receives R.mipmap.login_logo
        // along with the URL and the target view.
        ImageLoader.loadCroppedImage(
                context,
                list[position].headImgUrl!!,
                holder.itemView.item_img,
                R.mipmap.login_logo
        )
        holder.itemView.item_tv1.text = list[position].nickname
        // The phone number passes through MoneyFormatter.maskPhone before display, so the raw
        // value is never set on the view.
        holder.itemView.item_tv2.text = MoneyFormatter.maskPhone(list[position].phone!!)
        // The divider item_view is hidden only on the last row, and every earlier row keeps it
        // visible.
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
}
