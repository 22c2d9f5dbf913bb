/*
 * Shows a three-tab bill flow screen in which each tab is a BillFlowFragment built with a
 * different type string ("CASH", "XB", "INCOME") and placed in the same R.id.frame container. Only
 * the first fragment is added at startup. Tapping card1, card2 or card3 sets selectIndex and calls
 * switchFragment. switchFragment adds the chosen fragment on its first selection, hides all the
 * others and restyles the tv1 to tv3 labels. The fragmentTransaction field is shared between
 * switchFragment and updateFragmentVisibility, so show and hide must be queued after a new
 * transaction begins and before it is committed.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.View
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.ui.fragment.BillFlowFragment
import kotlinx.android.synthetic.main.activity_bill_flow.*

/**
 * 账单流水
 */
@SuppressLint("Registered")
class BillFlowActivity(private var layoutResId: Int = R.layout.activity_bill_flow) : BaseActivity(), View.OnClickListener {

    private lateinit var fragmentManager: FragmentManager
    // Reassigned at the start of every switch, so each commit uses a fresh transaction.
    private lateinit var fragmentTransaction: FragmentTransaction
    private lateinit var fragments: ArrayList<Fragment>
    // Tab index from 0 to 2. It matches both the card order and the position in fragments.
    private var selectIndex = 0
    override fun getLayoutId(): Int {
        return layoutResId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes view_top to the status bar height so the title bar content sits below the status
        // bar.
        val params = view_top.layoutParams
        params.height = getStatusBarHeight()
        view_top.layoutParams = params
        view_top.visibility = View.VISIBLE
        tv_title.text = "账单流水"
        img_back.setOnClickListener(BackClickListener)
        initFragments()
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
    }


    // Maps card1, card2 and card3 to indexes 0, 1 and 2. A tap on any other view id leaves the
    // selection unchanged.
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.card1 -> {
                selectIndex = 0
                switchFragment()
            }
            R.id.card2 -> {
                selectIndex = 1
                switchFragment()
            }
            R.id.card3 -> {
                selectIndex = 2
                switchFragment()
            }
        }
    }

    private object BackClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            AppManager.getInstance().finishTop()
        }
    }

    // Builds the tabs in card order on one shared layout and commits only fragments[0]; the other
    // two are added the first time switchFragment selects them.
    private fun initFragments() {
        fragments = arrayListOf()
        fragments.add(BillFlowFragment(R.layout.fragment_bill_flow, "CASH"))
        fragments.add(BillFlowFragment(R.layout.fragment_bill_flow, "XB"))
        fragments.add(BillFlowFragment(R.layout.fragment_bill_flow, "INCOME"))
        fragmentManager = supportFragmentManager
        fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.frame, fragments[0])
        fragmentTransaction.commit()
    }

    // Begins a new transaction because a committed one cannot be committed again.
    // updateFragmentVisibility then queues its show and hide calls on it before the commit at the
    // end.
    private fun switchFragment() {
        fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = fragments[selectIndex]
        fragments[selectIndex].onPause()
        // An already-added fragment is not added twice. Instead it gets onPause followed by
        // onResume called directly, while a fragment not yet added is queued into the frame.
        if (fragment.isAdded) {
            fragment.onResume()
        } else {
            fragmentTransaction.add(R.id.frame, fragment)
        }
        updateFragmentVisibility(selectIndex)
        fragmentTransaction.commit()
    }

    // Shows only fragment i and hides every other one in the pending transaction. For example, i =
    // 1 shows the second fragment and hides the first and third, and then the tab labels are
    // restyled to match.
    private fun updateFragmentVisibility(i: Int) {
        fragments.forEachIndexed { index, fragment ->
            if (i == index) {
                fragmentTransaction.show(fragment)
            } else {
                fragmentTransaction.hide(fragment)
            }
        }
        updateTabStyles(i)
    }

    // The selected label gets white text on the main color, and the other two get textColor1 on
    // the round outline drawable. Index 0 selects tv1, 1 selects tv2, and any other value falls
    // through to tv3.
    private fun updateTabStyles(i: Int) {
        if (i == 0) {
            tv3.setTextColor(resources.getColor(R.color.textColor1))
            tv3.setBackgroundResource(R.drawable.round11_textcolor1_tr)
            tv2.setTextColor(resources.getColor(R.color.textColor1))
            tv2.setBackgroundResource(R.drawable.round11_textcolor1_tr)
            tv1.setTextColor(resources.getColor(R.color.colorWhite))
            tv1.setBackgroundResource(R.color.colorMain)
        } else if (i == 1) {
            tv1.setTextColor(resources.getColor(R.color.textColor1))
            tv1.setBackgroundResource(R.drawable.round11_textcolor1_tr)
            tv2.setTextColor(resources.getColor(R.color.colorWhite))
            tv2.setBackgroundResource(R.color.colorMain)
            tv3.setTextColor(resources.getColor(R.color.textColor1))
            tv3.setBackgroundResource(R.drawable.round11_textcolor1_tr)
        } else {
            tv1.setTextColor(resources.getColor(R.color.textColor1))
            tv1.setBackgroundResource(R.drawable.round11_textcolor1_tr)
            tv3.setTextColor(resources.getColor(R.color.colorWhite))
            tv3.setBackgroundResource(R.color.colorMain)
            tv2.setTextColor(resources.getColor(R.color.textColor1))
            tv2.setBackgroundResource(R.drawable.round11_textcolor1_tr)
        }
    }
}
