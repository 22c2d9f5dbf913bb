/*
 * Shows a three-page guide, one inflated view per image, in a ViewPager with a row of indicator
 * dots. When a page is selected, updateIndicator marks the matching dot and shows the card only on
 * the third page. The next button opens MainActivity and then calls AppManager's finishTop.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.brivatra.R
import com.brivatra.adapter.ImageViewPagerAdapter
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import kotlinx.android.synthetic.main.activity_yindaoye.*
import java.util.ArrayList

/**
 * 描述：引导页
 */
@SuppressLint("Registered")
class YinDaoActivity(private var layoutId: Int = R.layout.activity_yindaoye) : BaseActivity(), View.OnClickListener {
    override fun getLayoutId() = layoutId

    /**
     * 引导页数据源
     */
    private val guideImages = arrayOf(R.mipmap.yindaoye01, R.mipmap.yindaoye02, R.mipmap.yindaoye03)
    /**
     * 引导页面集合
     */
    private val pageViews = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (i in guideImages.indices) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_yindaoye, null)
            view.findViewById<ImageView>(R.id.iv_guide).setImageResource(guideImages[i])// 设置引导背景
            pageViews.add(view)
        }

        vPager.adapter = ImageViewPagerAdapter(pageViews)
        vPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // With three pages, the position is already 0 to 2, so the modulo leaves it
                // unchanged.
                updateIndicator(position % pageViews.size)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // The dots start in their layout state, because updateIndicator runs only from
        // onPageSelected.
        vPager.currentItem = 0
        btn_next.setOnClickListener(this)
    }

    @SuppressLint("NewApi")
    private fun updateIndicator(pos: Int) {
        // Every dot is reset first, so exactly one dot is highlighted afterwards; ll needs at
        // least as many children as there are pages.
        for (i in 0 until ll.childCount) {
            ll.getChildAt(i).background = resources.getDrawable(R.drawable.round20_textcolor1)
        }
        ll.getChildAt(pos).background = resources.getDrawable(R.drawable.round20_colormain)

        // Position 2 is the third and last guide image, the only page on which the card is shown.
        if (pos == 2) {
            card.visibility = View.VISIBLE
        } else {
            card.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        if (view!!.id == R.id.btn_next) {
            showActivity(activity, MainActivity::class.java)
            AppManager.getInstance().finishTop()
        }
    }
}
