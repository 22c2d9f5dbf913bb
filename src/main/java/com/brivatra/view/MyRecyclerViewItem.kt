/*
 * A HorizontalScrollView row whose single LinearLayout child holds two LinearLayouts, a main part
 * and a menu. onLayout widens the child to the view's width plus itemWidth and places the menu
 * just past the main part, so a scrollX of itemWidth shows the whole menu. onTouchEvent claims
 * each gesture on DOWN, leaves moves to the superclass, and on UP or CANCEL snaps to 0 or
 * itemWidth. closed records which position it snapped to, and closeItem snaps it shut from
 * outside.
 */
package com.brivatra.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.brivatra.app.BaseApp
import com.brivatra.utils.MoneyFormatter

/**
 * 自定义HorizontalScrollView，子控件为LinearLayout，其中包含主内容和隐藏菜单两部分
 * 通过左滑显示菜单，右滑关闭菜单
 */
class MyRecyclerViewItem : HorizontalScrollView {
    /**
     * Menu width in pixels. It is set once in the constructors from the screen width, not from
     * this view's width.
     */
    private var itemWidth = 0
    /**
     * Chooses which release threshold applies. Only closeItem and touch releases change it.
     */
    private var closed = true

    constructor(context: Context) : super(context) {
        computeItemWidth()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        computeItemWidth()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        computeItemWidth()
    }

    private fun computeItemWidth() {
        // The 102 of a 375 wide design, scaled to the screen: 1080 px gives 293 px of menu width.
        itemWidth = MoneyFormatter.getScreenWidth(BaseApp.appContext) * 102 / 375
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        Log.i(javaClass.simpleName, "${l}-${t}-${r}-$b")
        // Precondition: child 0 and its children 0 and 1 must all be LinearLayouts. A missing or
        // different child throws here.
        val childContainLayout = getChildAt(0) as LinearLayout
        val mainLayout = childContainLayout.getChildAt(0) as LinearLayout
        val hiddenLayout = childContainLayout.getChildAt(1) as LinearLayout
        // This runs after super.onLayout, so the child grows by the menu width. For example, a
        // 1080 px view with itemWidth 293 gets a 1373 px child and a maximum scrollX of 293.
        childContainLayout.layout(childContainLayout.left, childContainLayout.top, childContainLayout.left + measuredWidth + itemWidth, childContainLayout.bottom)
        mainLayout.layout(mainLayout.left, mainLayout.top, mainLayout.left + measuredWidth, mainLayout.bottom)
        // The menu takes its left, top and bottom from mainLayout, so it lines up with the main
        // part's row.
        hiddenLayout.layout(mainLayout.left + measuredWidth, mainLayout.top, mainLayout.left + measuredWidth + itemWidth, mainLayout.bottom)
    }

    /**
     * 关闭菜单
     */
    fun closeItem() {
        // closed is set before the animation starts, so a release during the scroll uses the
        // closed threshold.
        closed = true
        this.smoothScrollTo(0, 0)
    }

    /**
     * 处理触摸事件
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            Log.i(javaClass.simpleName, "down")
            // Returning true on DOWN keeps the rest of the gesture coming to this view.
            return true//如果是down事件，自己处理该事件
        } else if (ev.action == MotionEvent.ACTION_CANCEL || ev.action == MotionEvent.ACTION_UP) {
            Log.i(javaClass.simpleName, "up")
            // Releases snap open or shut with a 70 px threshold. When closed, dragging past 70
            // opens. When open with itemWidth 293, it stays open while scrollX is at least 223.
            if (closed && scrollX > 70)//关闭状态，滑动距离大于70，打开菜单
            {
                closed = false
                this.smoothScrollTo(itemWidth, 0)
            } else if (closed && scrollX <= 70)//关闭状态，默认隐藏菜单，即x坐标为0
            {
                this.smoothScrollTo(0, 0)
            } else if (!closed && scrollX < itemWidth - 70)//打开状态，小于阀值，关闭
            {
                closed = true
                this.smoothScrollTo(0, 0)
            } else if (!closed && scrollX >= itemWidth - 70)//打开状态，大于阀值，打开
            {
                this.smoothScrollTo(itemWidth, 0)
            }
            // The superclass does not see UP or CANCEL, so its own fling never runs and the snap
            // above decides the final position.
            return true
        }
        Log.i(javaClass.simpleName, "end")
        // Events other than down, up and cancel go to HorizontalScrollView.
        return super.onTouchEvent(ev)

    }
}
