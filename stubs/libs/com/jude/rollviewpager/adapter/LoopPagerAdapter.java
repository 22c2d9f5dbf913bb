// Stand-in for RollViewPager (com.jude.rollviewpager): a pager adapter whose pages go round, so the banner rolls on past the last one.
package com.jude.rollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jude.rollviewpager.RollPagerView;

/**
 * Subclasses give the number of distinct pages (getRealCount) and build page views by their real
 * position (getView). With more than one page the pager counts LOOPS rounds of positions,
 * each showing page position % getRealCount().
 */
public abstract class LoopPagerAdapter extends PagerAdapter {

    /** How many times the pages repeat before the pager runs out of positions. */
    private static final int LOOPS = 1000;

    private final RollPagerView viewPager;

    public LoopPagerAdapter(RollPagerView viewPager) {
        this.viewPager = viewPager;
    }

    public abstract View getView(ViewGroup container, int position);

    public abstract int getRealCount();

    @Override
    public int getCount() {
        return getRealCount() <= 1 ? getRealCount() : getRealCount() * LOOPS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, position % getRealCount());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        viewPager.onPagesChanged();
    }
}
