/*
 * Pages through a fixed list of ready-made Views. instantiateItem adds the View for a position to
 * the ViewPager and returns that View as the page key. isViewFromObject matches by identity, and
 * destroyItem removes the same View. The modulo wraps each index onto the list.
 */
package com.brivatra.adapter

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View

class ImageViewPagerAdapter(private val mImageViews: ArrayList<View>) : PagerAdapter() {
    override fun isViewFromObject(view: View, o: Any): Boolean = view === o

    override fun getCount(): Int = mImageViews.size

    override fun destroyItem(container: View, position: Int, `object`: Any) {
        (container as ViewPager).removeView(mImageViews[position % mImageViews.size])
    }

    override fun instantiateItem(container: View, position: Int): Any {
        (container as ViewPager).addView(mImageViews[position % mImageViews.size], 0)
        return mImageViews[position % mImageViews.size]
    }
}
