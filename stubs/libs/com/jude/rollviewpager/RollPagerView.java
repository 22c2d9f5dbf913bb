// Stand-in for RollViewPager (com.jude.rollviewpager): a ViewPager that rolls on to the next page by itself, with a page indicator.
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.jude.rollviewpager.adapter.LoopPagerAdapter;

import java.lang.reflect.Field;

/**
 * Shows the adapter's pages in a ViewPager. Once a play delay is set and there is more than one
 * page, it moves to the next page every delay ms (counting again after each page change, also one
 * made by hand) while attached to a window. The hint view sits at the bottom centre.
 */
public class RollPagerView extends RelativeLayout {

    private final ViewPager viewPager;
    private HintView hintView;
    private int delay;

    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter == null || realCount() <= 1) {
                return;
            }
            int next = viewPager.getCurrentItem() + 1;
            if (next >= adapter.getCount()) {
                viewPager.setCurrentItem(startItem(), false);
            } else {
                viewPager.setCurrentItem(next, true);
            }
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RollPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (hintView != null && realCount() > 0) {
                    hintView.setCurrent(position % realCount());
                }
                startPlay();
            }
        });
    }

    /** Time between two automatic page changes, in ms; 0 stops rolling. */
    public void setPlayDelay(int delay) {
        this.delay = delay;
        startPlay();
    }

    /** Duration of the slide from one page to the next, in ms. */
    public void setAnimationDurtion(final int duration) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }

                @Override
                public void startScroll(int startX, int startY, int dx, int dy) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            // The pager keeps its own slide duration.
        }
    }

    public void setHintView(HintView hintView) {
        if (this.hintView instanceof View) {
            removeView((View) this.hintView);
        }
        this.hintView = hintView;
        if (hintView instanceof View) {
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(CENTER_HORIZONTAL);
            params.bottomMargin = margin;
            addView((View) hintView, params);
        }
        initHint();
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        onPagesChanged();
    }

    /** Called when the pages change: starts again from the first page. */
    public void onPagesChanged() {
        if (viewPager.getAdapter() != null && realCount() > 1) {
            viewPager.setCurrentItem(startItem(), false);
        }
        initHint();
        startPlay();
    }

    private void initHint() {
        if (hintView != null && viewPager.getAdapter() != null) {
            hintView.initView(realCount(), Gravity.CENTER);
            if (realCount() > 0) {
                hintView.setCurrent(viewPager.getCurrentItem() % realCount());
            }
        }
    }

    private int realCount() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof LoopPagerAdapter) {
            return ((LoopPagerAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    /** A looping adapter starts in the middle of its range, on its first page, so both ways can be swiped. */
    private int startItem() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof LoopPagerAdapter) {
            int middle = adapter.getCount() / 2;
            return middle - middle % realCount();
        }
        return 0;
    }

    private void startPlay() {
        removeCallbacks(roll);
        if (delay > 0 && realCount() > 1) {
            postDelayed(roll, delay);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(roll);
        super.onDetachedFromWindow();
    }
}
