/*
 * Lays out picked image Uris as a grid and adds one extra add cell while fewer than maxCount
 * images are present. getItemCount decides how many cells exist. onBindViewHolder switches each
 * cell between image mode and add mode by comparing its position with list.size. Image mode shows
 * a Glide-loaded thumbnail with a delete icon. Taps on the add cell and on the delete icon both
 * reach the listener by position.
 */
package com.brivatra.adapter

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivatra.R
import kotlinx.android.synthetic.main.item_grid.view.*

class GridAdapter(
        private val context: Context,
        private val maxCount: Int,
        private val list: ArrayList<Uri>
) : RecyclerView.Adapter<GridAdapter.ViewHolder>() {
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_grid, null)
        return ViewHolder(v)
    }

    // One extra cell for adding an image while below the maximum
    override fun getItemCount(): Int =
            if (list.size == 0) {
                // With an empty list, only the add cell is shown. For example, maxCount 9 with no
                // images gives 1 cell.
                1
            } else if (list.size < maxCount) {
                // Below the limit there is one more cell than there are images. For example, 3
                // images with maxCount 9 gives 4 cells, and the last one is the add cell.
                list.size + 1
            } else if (list.size > maxCount) {
                // Over the limit, only the first maxCount images are shown and there is no add
                // cell. For example, 11 images with maxCount 9 gives 9 cells.
                maxCount
            } else {
                // Exactly at the limit, only images are shown, so no add cell remains.
                list.size
            }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below list.size hold images. The one position past the end can only be the add
        // cell, because getItemCount adds at most one cell.
        if (position < list.size) {
            holder.itemView.item_rl.visibility = View.GONE
            holder.itemView.item_imgdel.visibility = View.VISIBLE
            holder.itemView.item_img1.visibility = View.VISIBLE
            Glide.with(context)
                    .load(list[position])
                    .apply(RequestOptions().centerCrop())
                    .into(holder.itemView.item_img1)
        } else {
            holder.itemView.item_rl.visibility = View.VISIBLE
            holder.itemView.item_imgdel.visibility = View.GONE
            holder.itemView.item_img1.visibility = View.GONE
        }
        // Both handlers are set on every bind, but in each mode only one of the two views is
        // visible: item_rl in the add cell, and item_imgdel on an image.
        holder.itemView.item_rl.setOnClickListener { itemClickListener!!.onItemClick(position) }
        holder.itemView.item_imgdel.setOnClickListener { itemClickListener!!.onItemDelete(position) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)

        fun onItemDelete(position: Int)
    }
}
