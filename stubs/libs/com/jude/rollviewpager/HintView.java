// Stand-in for RollViewPager (com.jude.rollviewpager): the page indicator a RollPagerView shows over its pages.
package com.jude.rollviewpager;

public interface HintView {

    /** Builds the indicator for the given number of pages. */
    void initView(int length, int gravity);

    /** Marks the page now shown. */
    void setCurrent(int current);
}
