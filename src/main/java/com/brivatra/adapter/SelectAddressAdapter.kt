/*
 * Shows one tier at a time of a three-level area tree held in list, chosen by level, parentIndex
 * and childIndex. The caller sets those fields and then notifies the adapter, which rebuilds the
 * count and rows for that tier. Each row shows the area name, in the main colour when isSelect is
 * true. On the tier equal to markedLevel, rows with isSelect2 set get the agent marking and no
 * click listener. Every other row reports a tap as its position together with the current level,
 * so the caller can record the choice and move down a tier.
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

class SelectAddressAdapter(private val context: Context, private val list: java.util.ArrayList<AreaListModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index into list of the top-level area whose descendants are shown when level is not 0.
     */
    var parentIndex = 0
    /**
     * Index into list[parentIndex].children of the area whose children are listed, read only when
     * level is neither 0 nor 1.
     */
    var childIndex = 0
    /**
     * 0 lists list itself, 1 lists list[parentIndex].children, and any other value lists
     * list[parentIndex].children[childIndex].children.
     */
    var level = 0
    /**
     * Only rows on the tier equal to markedLevel can get the agent marking, and the default -1
     * leaves every row clickable while level stays at 0 or above.
     */
    var markedLevel = -1

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface OnSelectAddressItemClickListener { fun onItemClick(position: Int,level:Int) }
    private var itemClickListener: OnSelectAddressItemClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { bindViewHolder(holder as ViewHolder, position) }
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder { return createItemViewHolder(group, viewType) }
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { val view = LayoutInflater.from(context).inflate(R.layout.item_select_address, null); return ViewHolder(view) }
    override fun getItemCount(): Int {
        // The count follows the tier. For example, level 2 with parentIndex 3 and childIndex 1
        // gives list[3].children[1].children.size. Every children list on that path must be
        // non-null, or the !! throws.
        if(level == 0) return list.size
        else if (level==1) return list[parentIndex].children!!.size
        else return list[parentIndex].children!![childIndex].children!!.size
    }
    fun bindViewHolder(holder: ViewHolder, position: Int) {
        if(level == 0) {
            holder.itemView.findViewById<TextView>(R.id.item_tv).text = list[position].name
            holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(if (list[position].isSelect) R.color.colorMain else R.color.textColor0))

            //代理判断
            if(list[position].isSelect2 && level ==markedLevel){
                // Rows with isSelect2 on the marked level get the suffix "(this area already has
                // an agent)", grey text and no click listener, not even one from an earlier bind.
                holder.itemView.findViewById<TextView>(R.id.item_tv).text = "${list[position].name}（此地区已有代理）"
                holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.textColor2))
                holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(null)
            }else {
                holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                    // level is read from the adapter when the tap happens, not when the row was
                    // bound, while position is the index from this bind.
                    itemClickListener!!.onItemClick(position, level)
                }
                })
            }


        }else if (level ==1) {
            // At level 1, position indexes the children of list[parentIndex], not list itself.
            holder.itemView.findViewById<TextView>(R.id.item_tv).text = list[parentIndex].children!![position].name
            holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(if (list[parentIndex].children!![position].isSelect) R.color.colorMain else R.color.textColor0))

            //代理判断
            if(list[parentIndex].children!![position].isSelect2 && level ==markedLevel){
                // Same agent marking as on the top tier, applied to a child area.
                holder.itemView.findViewById<TextView>(R.id.item_tv).text = "${list[parentIndex].children!![position].name}（此地区已有代理）"
                holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.textColor2))
                holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(null)
            }else {
                holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                    itemClickListener!!.onItemClick(position, level)
                }
                })
            }
        }else {

            // Any level other than 0 or 1 lands here and reads the third tier through both
            // parentIndex and childIndex.
            holder.itemView.findViewById<TextView>(R.id.item_tv).text = list[parentIndex].children!![childIndex].children!![position].name
            holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(if (list[parentIndex].children!![childIndex].children!![position].isSelect) R.color.colorMain else R.color.textColor0))

            //代理判断
            if(list[parentIndex].children!![childIndex].children!![position].isSelect2 && level ==markedLevel){
                holder.itemView.findViewById<TextView>(R.id.item_tv).text = "${list[parentIndex].children!![childIndex].children!![position].name}（此地区已有代理）"
                holder.itemView.findViewById<TextView>(R.id.item_tv).setTextColor(context.resources.getColor(R.color.textColor2))
                holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(null)
            }else {
                holder.itemView.findViewById<TextView>(R.id.item_tv).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                    itemClickListener!!.onItemClick(position, level)
                }
                })
            }
        }
    }
    fun setOnItemClickListener(listener: OnSelectAddressItemClickListener) { itemClickListener = listener }
    override fun getItemViewType(position: Int): Int { return position }
}
