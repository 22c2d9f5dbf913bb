/*
 * Shows ProxyListModel agents in RecyclerView rows inflated from item_agent_center01. bindHolder
 * loads the head image, picks a row background by level, and fills the region and income text from
 * items[position]. Each position is its own view type, and rows have no click handling.
 */
package com.brivatra.adapter

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.ProxyListModel
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MoneyFormatter

class AllAgentsAdapter(private val context: Context,
                       private val items: ArrayList<ProxyListModel>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = position


    fun createHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View = LayoutInflater.from(context).inflate(R.layout.item_agent_center01, null)
        return ViewHolder(view)
    }
    @RequiresApi(Build.VERSION_CODES.N)
    fun bindHolder(holder: ViewHolder, position: Int) {

        // headImgUrl must be non-null; it is loaded cropped into item_img, with
        // R.mipmap.login_logo passed as the extra resource argument.
        holder.itemView.findViewById<ImageView>(R.id.item_img).let {
            ImageLoader.loadCroppedImage(
                    context,
                    items[position].headImgUrl!!,
                    it,
                    R.mipmap.login_logo
            )
        }

        // Levels 0, 1 and 2 map to image_myvip_three, _two and _one; any other level leaves the
        // background as it was.
        if (items[position].level == 0){
            holder.itemView.findViewById<LinearLayout>(R.id.item_ll).setBackgroundResource(R.mipmap.image_myvip_three)
        }else if (items[position].level == 1){
            holder.itemView.findViewById<LinearLayout>(R.id.item_ll).setBackgroundResource(R.mipmap.image_myvip_two)
        }else if (items[position].level == 2){
            holder.itemView.findViewById<LinearLayout>(R.id.item_ll).setBackgroundResource(R.mipmap.image_myvip_one)
        }

        // Province, city and country names are joined with no separator after the 地区 label.
        holder.itemView.findViewById<TextView>(R.id.item_tv1).text = "地区：" +
                items[position].provinceName + items[position].cityName + items[position].countryName
        // incomeBalance is divided by 100.0 before formatting; 12345 becomes 123.45 and shows
        // after ¥.
        holder.itemView.findViewById<TextView>(R.id.item_tv2).text = "收益总额：" + "¥" +
                MoneyFormatter.formatMoney(items[position].incomeBalance / 100.0)

        holder.itemView.findViewById<View>(R.id.item_view).visibility = View.VISIBLE
    }

    class ViewHolder : RecyclerView.ViewHolder{
        constructor(view: View) : super(view)
    }
}
