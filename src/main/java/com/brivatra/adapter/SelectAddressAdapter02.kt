/*
 * Lists areas as a flat column of name rows. A row has a white background with default text, or a
 * main-colour background with white text when its isSelect is true. A tap reports the bound
 * position to the listener set through setOnItemClickListener. Changing isSelect and notifying the
 * adapter is left to the caller.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.AreaListModel

class SelectAddressAdapter02(private val context: Context, private val list: java.util.ArrayList<AreaListModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface OnSelectAddress02ItemClickListener { fun onItemClick(position: Int) }
    private var itemClickListener: OnSelectAddress02ItemClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { bindViewHolder(holder as ViewHolder, position) }
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder { return createItemViewHolder(group, viewType) }
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { val view = LayoutInflater.from(context).inflate(R.layout.item_select_address, null); return ViewHolder(view) }
    override fun getItemCount(): Int {
        return list.size
    }
    fun bindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.item_tv).text = list[position].name
        // Text colour and background are both set in both branches on each bind, so flipping
        // isSelect and binding again switches the row completely either way.
        holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(if (list[position].isSelect) R.color.colorWhite else R.color.textColor0))
        holder.itemView.findViewById<TextView>(R.id.item_tv).setBackgroundResource(if (list[position].isSelect) R.color.colorMain else R.color.colorWhite)

        holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The !! requires setOnItemClickListener to have been called before the first tap.
                itemClickListener!!.onItemClick(position)
            }
        })
    }
    fun setOnItemClickListener(listener: OnSelectAddress02ItemClickListener) { itemClickListener = listener }
    /**
     * Returning position as the view type gives every row its own type, so a holder is only reused
     * for the same position.
     */
    override fun getItemViewType(position: Int): Int { return position }
}
