/*
 * Shows one of five order lists, each a MyOrderFragment with its own status string, inside a
 * single frame, with a row of tab cards in `ll` that switches between them. onCreate adds only the
 * fragment for the "index" extra and highlights its tab. Other fragments are added on their first
 * tap and are then shown or hidden rather than replaced, so each keeps its state. Tab card i
 * selects mFragments[i], and updateTabStyles both restyles the cards and attaches their click
 * listeners, so listeners are set again after every switch.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.CardView
import android.view.View
import android.widget.TextView
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.ui.fragment.MyOrderFragment
import kotlinx.android.synthetic.main.activity_my_order.*

@SuppressLint("Registered")
class MyOrderActivity(private val layoutId: Int = R.layout.activity_my_order) : BaseActivity() {

    // Holds the five fragments in tab order; a tab's position in `ll` is its index here.
    private lateinit var mFragments: ArrayList<Fragment>
    private lateinit var mFragmentManage: FragmentManager
    // A new transaction is begun for each switch, since a committed transaction cannot be
    // committed again.
    private lateinit var mFragmentTransaction: FragmentTransaction

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //状态栏的高度
        val layoutParams = view_top.layoutParams
        layoutParams.height = getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility = View.VISIBLE
        tv_title.text = "我的订单"
        img_back.setOnClickListener { AppManager.getInstance().finishTop() }
        // The extra defaults to 0, the "ALL" list, and has to lie between 0 and 4 for both the
        // list and the tab lookups.
        initFragments(intent.getIntExtra("index", 0))
        updateTabStyles(intent.getIntExtra("index", 0))
    }

    // Returns the load3 view from this activity's layout to callers outside it.
    public fun getLoad():View{
        return load3
    }

    @SuppressLint("CommitTransaction")
    private fun initFragments(index: Int) {
        mFragments = ArrayList()
        // All five fragments share one layout and differ only in the status string they are given.
        mFragments.add(MyOrderFragment(R.layout.fragment_my_collection, "ALL"))
        mFragments.add(MyOrderFragment(R.layout.fragment_my_collection, "WAIT_PAY"))
        mFragments.add(MyOrderFragment(R.layout.fragment_my_collection, "WAIT_SEND_SHIP"))
        mFragments.add(MyOrderFragment(R.layout.fragment_my_collection, "WAIT_CONFIRM_SHIP"))
        mFragments.add(MyOrderFragment(R.layout.fragment_my_collection, "WAIT_COMMENT"))
        mFragmentManage = supportFragmentManager
        mFragmentTransaction = mFragmentManage.beginTransaction()
        // Only the starting fragment is added here; the rest are added in switchFragment on their
        // first selection.
        mFragmentTransaction.add(R.id.frame, mFragments[index])
        mFragmentTransaction.commit()
    }

    //切换隐藏、显示
    private fun switchFragment(selectIndex: Int) {
        mFragmentTransaction = mFragmentManage.beginTransaction()
        val fragment = mFragments[selectIndex]
        mFragments[selectIndex].onPause()

        if (fragment.isAdded) {
            fragment.onResume() // 启动目标tab的onResume()
        } else {
            // Adding happens in the same transaction as the show and hide calls, so the new
            // fragment appears in one commit.
            mFragmentTransaction.add(R.id.frame, fragment)
        }

        //隐藏其他所有Fragment
        updateFragmentVisibility(selectIndex)
        mFragmentTransaction.commit()

    }

    //对所有Fragment进行sh/hi操作，用add()方法后所有Fragment都在栈内，不会随着replace而清空fragment
    private fun updateFragmentVisibility(position: Int) {
        // Every fragment except the one at position is hidden, which leaves only the selected list
        // visible in the frame.
        for (i in mFragments.indices) {
            val fragment = mFragments[i]
            if (position == i) {
                mFragmentTransaction.show(fragment)
            } else {
                mFragmentTransaction.hide(fragment)
            }
        }
        //设置字体颜色样式
        updateTabStyles(position)
    }

    //更换按钮的背景和字体颜色
    private fun updateTabStyles(position: Int) {
        // Every tab is first reset to the unselected style, then the tab at position is given the
        // main colour and white text.
        for (i in 0 until ll.childCount) {
            //修改Tab的样式
            val childAt = (ll.getChildAt(i) as CardView).getChildAt(0) as TextView
            childAt.setBackgroundResource(R.drawable.round11_textcolor1_tr)
            ((ll.getChildAt(i) as CardView).getChildAt(0) as TextView).setTextColor(
                resources.getColor(
                    R.color.textColor1
                )
            )
        }
        //选中状态
        val selected = (ll.getChildAt(position) as CardView).getChildAt(0) as TextView
        selected.setBackgroundResource(R.color.colorMain)
        ((ll.getChildAt(position) as CardView).getChildAt(0) as TextView).setTextColor(
            resources.getColor(
                R.color.colorWhite
            )
        )




        // Each click calls switchFragment(i), which restyles the tabs through
        // updateFragmentVisibility, and then the loop below applies the same styling to tab i
        // again.
        for (i in 0 until ll.childCount) {
            ll.getChildAt(i).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    switchFragment(i)
                    // This inner i shadows the captured one only inside the loop, so the selected
                    // lookup after it uses the clicked tab's index.
                    for (i in 0 until ll.childCount) {
                        //修改Tab的样式
                        val childAt = (ll.getChildAt(i) as CardView).getChildAt(0) as TextView
                        childAt.setBackgroundResource(R.drawable.round11_textcolor1_tr)
                        ((ll.getChildAt(i) as CardView).getChildAt(0) as TextView).setTextColor(
                            resources.getColor(
                                R.color.textColor1
                            )
                        )
                    }
                    //选中状态
                    val selected = (ll.getChildAt(i) as CardView).getChildAt(0) as TextView
                    selected.setBackgroundResource(R.color.colorMain)
                    ((ll.getChildAt(i) as CardView).getChildAt(0) as TextView).setTextColor(
                        resources.getColor(
                            R.color.colorWhite
                        )
                    )
                }

            })
        }
    }
}
