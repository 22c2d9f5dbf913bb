/*
 * Shows a list of evaluation records, one row per record, filling in avatar, nickname, time, text,
 * a star strip and a picture strip from each RecordsBean. onBindViewHolder does all the work and
 * looks up the child views by id on every bind. Picture taps are passed out as a URL through the
 * listener stored by setOnItemClickListener, so that listener must be set before any picture can
 * be tapped.
 */
package com.brivatra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.entity.AllEvaluationModel
import com.brivatra.utils.ImageLoader
import java.util.ArrayList

class AllEvaluationAdapter(private val context: Context, private val records: ArrayList<AllEvaluationModel.RecordsBean>) : RecyclerView.Adapter<AllEvaluationAdapter.ViewHolder>() {
    /**
     * Filled-star images by index: child i of the star strip uses entry i when it is filled.
     */
    private val starImages = arrayOf(R.mipmap.image_fbpj_yixing, R.mipmap.image_fbpj_erxing, R.mipmap.image_fbpj_sanxing, R.mipmap.image_fbpj_sixing, R.mipmap.image_fbpj_wuxing)
    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_all_evaluation, null)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // headImgUrl must be non-null or the !! throws before anything else in the row is bound.
        ImageLoader.loadCroppedImage(context, records[position].headImgUrl!!,
                holder.itemView.findViewById(R.id.item_img), R.mipmap.login_logo)
        holder.itemView.findViewById<TextView>(R.id.item_tv1).text = records[position].nickname
        holder.itemView.findViewById<TextView>(R.id.item_tv2).text = records[position].createTime
        holder.itemView.findViewById<TextView>(R.id.item_tv3).text = records[position].content
        val ll1 = holder.itemView.findViewById<LinearLayout>(R.id.item_ll1)
        // Child i gets starImages[i] while i is below star, otherwise the blank star image; for
        // example, star 3 fills children 0 to 2 and blanks the rest.
        for (i in 0 until ll1.childCount) {
            if (i < records[position].star) {
                (ll1.getChildAt(i) as ImageView).setImageResource(starImages[i])
            } else {
                (ll1.getChildAt(i) as ImageView).setImageResource(R.mipmap.image_fbpj_baixing)
            }
        }
        // An empty picUrls hides the whole picture strip, and any other value is split on commas
        // to fill it in order.
        if (records[position].picUrls == "") {
            holder.itemView.findViewById<LinearLayout>(R.id.item_ll2).visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.item_ll2).visibility = View.VISIBLE
            val urls = records[position].picUrls!!.split(",")
            val ll2 = holder.itemView.findViewById<LinearLayout>(R.id.item_ll2)
            // The child count caps the pictures shown: "a,b" with three children shows two images
            // and hides the third, and URLs past the last child are dropped.
            for (j in 0 until ll2.childCount) {
                if (j < urls.size) {
                    ll2.getChildAt(j).visibility = View.VISIBLE
                    ImageLoader.loadImage(context, urls[j],
                            ll2.getChildAt(j) as ImageView)
                    ll2.getChildAt(j).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Reports the tapped image's own URL and throws if no listener has
                            // been set.
                            onItemClickListener!!.onItemClick(urls[j])
                        }
                    })
                } else {
                    ll2.getChildAt(j).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Each position is its own view type, so a holder is only ever reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(url: String)
    }
}
