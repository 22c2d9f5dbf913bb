/*
 * Supplies the pages of a looping RollPagerView banner, with one inflated image view per
 * BannerModel. getView loads the picture in one of two styles and sets a click that opens
 * WebViewActivity with the banner's title and link. getRealCount gives the looping base adapter
 * the true list size.
 */
package com.brivatra.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.brivatra.R
import com.brivatra.entity.BannerModel
import com.brivatra.ui.WebViewActivity
import com.brivatra.utils.ImageLoader
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.adapter.LoopPagerAdapter
import java.util.ArrayList

class BannerAdapter(private val context: Context, viewPager: RollPagerView, private val banners: ArrayList<BannerModel>, private val style: Int) : LoopPagerAdapter(viewPager) {

    override fun getView(container: ViewGroup, position: Int): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_banner, null)
        val imageView = view.findViewById<ImageView>(R.id.image_view)
        // Style 0 crops to fill and shows a loading placeholder, and any other style value loads
        // the image with the layout's own scale type.
        if (style == 0) {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageLoader.loadImageWithPlaceholder(context, banners[position].picUrl!!,
                    imageView, R.mipmap.image_banner_loading)
        } else {
            ImageLoader.loadImage(context, banners[position].picUrl!!, imageView)
        }
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A banner with a null or empty link does nothing when tapped.
                if (banners[position].link != null && banners[position].link != "") {
                    val intent = Intent(context, WebViewActivity().javaClass)
                    intent.putExtra("title", banners[position].title)
                    intent.putExtra("url", banners[position].link)
                    context.startActivity(intent)
                }
            }
        })
        return view
    }

    override fun getRealCount(): Int {
        return banners.size
    }

    /**
     * Returns the list instance the adapter was built with, so the caller shares it with the
     * adapter.
     */
    fun getBanners(): ArrayList<BannerModel> {
        return banners
    }
}
