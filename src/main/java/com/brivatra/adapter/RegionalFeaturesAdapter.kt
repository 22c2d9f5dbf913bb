/*
 * Renders each RegionalFeaturesModel as one TextView showing its name. The tag has an outlined
 * default style, or a filled main-colour style when the model's isBool is true. Taps on the text
 * go to the OnRegionalItemClickListener as the bound position, and that listener must be
 * registered through setOnItemClickListener before the first tap. The adapter only reads the
 * caller's list, so after toggling isBool or changing the list the caller has to notify the
 * adapter so the rows are bound again.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.RegionalFeaturesModel

class RegionalFeaturesAdapter( private val context: Context, private val list: java.util.ArrayList<RegionalFeaturesModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface OnRegionalItemClickListener { fun onItemClick(position: Int) }
    private var itemClickListener: OnRegionalItemClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { bindViewHolder(holder as ViewHolder, position) }
    override fun onCreateViewHolder(group: ViewGroup, position: Int): RecyclerView.ViewHolder { return createItemViewHolder(group, position) }
    fun createItemViewHolder(parent: ViewGroup, position: Int): ViewHolder { val view = LayoutInflater.from(context).inflate(R.layout.item_regional_features01, null); return ViewHolder(view) }
    override fun getItemCount(): Int { return list.size }
    fun bindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.item_tv).text = list[position].name

        //默认边框
        holder.itemView.findViewById<TextView>(R.id.item_tv).setBackgroundResource(R.drawable.round13_textcolor2_tr)
        // The default background and text colour are applied on every bind before the isBool
        // check, so a row bound again after isBool turns false loses its highlight.
        holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.textColor2))
        if(list[position].isBool) {
            holder.itemView.findViewById<TextView>(R.id.item_tv).setBackgroundResource(R.color.colorMain)
            holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.colorWhite))
        }

        holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // position is the index from this bind, and the !! throws if no listener has been
                // set.
                itemClickListener!!.onItemClick(position)
            }
        })
    }
    fun setOnItemClickListener(listener: OnRegionalItemClickListener) { itemClickListener = listener }
    /**
     * Returning position as the view type gives every row its own type, so a holder is only reused
     * for the same position.
     */
    override fun getItemViewType(position: Int): Int { return position }
}
