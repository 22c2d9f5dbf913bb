/*
 * Shows a two-tab shopping cart, swapping two ShoppingCartFragment02 children (built with 0 and 1)
 * inside R.id.frame through the child fragment manager. onActivityCreated sets up the header and
 * click listeners and adds only the first child. Card clicks set selectedIndex and call
 * switchFragment, which shows that child, hides the other and restyles the tabs. The header button
 * toggles between "管理" and "完成" for the visible child and keeps a label per tab. onResume consumes
 * two preference flags, and the companion drives the header button through references stored in
 * onActivityCreated.
 */
package com.brivatra.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.CardView
import android.view.View
import android.widget.TextView
import com.brivatra.R
import com.brivatra.base.BaseFragment
import com.brivatra.ui.MainActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.PrefKeys

/**
 * 购物车
 */
@SuppressLint("ValidFragment")
class ShoppingCartFragment(private val layoutId: Int = R.layout.fragment_shopping_cart) : BaseFragment(), View.OnClickListener {
    override fun getLayoutId() = layoutId
    private lateinit var fragmentManager: FragmentManager
    private lateinit var transaction: FragmentTransaction
    private var fragments: ArrayList<Fragment>? = null
    /**
     * Index into fragments of the visible tab, 0 or 1; only the card clicks change it.
     */
    private var selectedIndex: Int = 0
    /**
     * Each tab's remembered header label, restored when its card is clicked, so edit mode on one
     * tab survives a visit to the other.
     */
    private var firstTabLabel: String = "管理"
    private var secondTabLabel: String = "管理"

    /**
     * Both children are built with the parent and differ only in their second argument; they exist
     * before initFragments adds them.
     */
    private val firstFragment: ShoppingCartFragment02 = ShoppingCartFragment02(R.layout.fragment_shopping_cart02, 0)
    private val secondFragment = ShoppingCartFragment02(R.layout.fragment_shopping_cart02, 1)

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<TextView>(R.id.tv_title).text = "购物车"
        view!!.findViewById<TextView>(R.id.tv_right).text = "管理"
        // The header button starts hidden; onResume reads this visibility to choose the card
        // value.
        view!!.findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        // Kept in the companion so applyManageState can reach the button without an instance; it
        // is null until this runs.
        rightTextView = view!!.findViewById(R.id.tv_right)
        hostActivity = getAttachedActivity()
        // 初始化Fragment
        initFragments()
        view!!.findViewById<TextView>(R.id.tv_right).setOnClickListener(this)
        view!!.findViewById<CardView>(R.id.card1).setOnClickListener(this)
        view!!.findViewById<CardView>(R.id.card2).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        when (view!!.findViewById<TextView>(R.id.tv_right).visibility) {
            // GONE maps to 60f and any other visibility to 0f, the same mapping applyManageState
            // uses.
            View.GONE -> (getAttachedActivity() as MainActivity).setCard(60f)
            else -> (getAttachedActivity() as MainActivity).setCard(0f)
        }
        if (AppPreferences.getBoolean(PrefKeys.reloadCart, false)) {
            // Only the visible child reloads here; the other reloads when its card is clicked.
            if (selectedIndex == 0) firstFragment.reload() else secondFragment.reload()
            // Cleared after use so one set of the flag causes one reload.
            AppPreferences.putBoolean(PrefKeys.reloadCart, false)
        }
        // fragments is null until initFragments runs. Consumed once, like reloadCart.
        if (AppPreferences.getBoolean(PrefKeys.switchTab, false) && fragments != null) {
            // selectedIndex is left unchanged, so this re-shows the current tab without touching
            // its label.
            switchFragment()
            AppPreferences.putBoolean(PrefKeys.switchTab, false)
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_right -> {
                val rightView = view!!.findViewById<TextView>(R.id.tv_right)
                // The decision reads the shared header text, while the label is saved per tab.
                // Example: tab 0 set to "完成", then card2 shows secondTabLabel "管理", and card1
                // later brings back "完成".
                if (rightView.text == "管理") {
                    view!!.findViewById<TextView>(R.id.tv_right).text = "完成"
                    if (selectedIndex == 0) {
                        // The child gets 0 when entering "完成" and 1 when returning to "管理".
                        firstFragment.switchCardView(0)
                        firstTabLabel = "完成"
                    } else {
                        secondFragment.switchCardView(0)
                        secondTabLabel = "完成"
                    }
                } else {
                    view!!.findViewById<TextView>(R.id.tv_right).text = "管理"
                    if (selectedIndex == 0) {
                        firstFragment.switchCardView(1)
                        firstTabLabel = "管理"
                    } else {
                        secondFragment.switchCardView(1)
                        secondTabLabel = "管理"
                    }
                }
            }
            R.id.card1 -> {
                selectedIndex = 0
                switchFragment()
                // The label is restored after the switch, and the child reloads on every click,
                // even when it was already selected.
                view!!.findViewById<TextView>(R.id.tv_right).text = firstTabLabel
                firstFragment.reload()
            }
            R.id.card2 -> {
                selectedIndex = 1
                switchFragment()
                view!!.findViewById<TextView>(R.id.tv_right).text = secondTabLabel
                secondFragment.reload()
            }
        }
    }

    private fun initFragments() {
        fragments = ArrayList()
        fragments!!.add(firstFragment)
        fragments!!.add(secondFragment)
        fragmentManager = childFragmentManager
        // The transaction field is shared: showFragment works on whatever switchFragment last
        // began, so a new transaction must exist before it runs.
        transaction = fragmentManager.beginTransaction()
        // Only the first child is added now; the second is added when it is first selected.
        transaction.add(R.id.frame, fragments!![0])
        transaction.commit()
    }

    private fun switchFragment() {
        transaction = fragmentManager.beginTransaction()
        val targetFragment = fragments!![selectedIndex]
        // The target's own onPause and onResume are called directly, not through the fragment
        // manager.
        fragments!![selectedIndex].onPause()
        if (targetFragment.isAdded) {
            targetFragment.onResume()
        } else {
            // On the first switch to a tab, the add happens in the same transaction as the show
            // and hide calls.
            transaction.add(R.id.frame, targetFragment)
        }
        showFragment(selectedIndex)
        transaction.commit()
    }

    private fun showFragment(index: Int) {
        // Every child except index is hidden; for index 1 the second is shown and the first
        // hidden.
        val size = fragments!!.size
        for (i in 0 until size) {
            val fragment = fragments!![i]
            if (index == i) {
                transaction.show(fragment)
            } else {
                transaction.hide(fragment)
            }
        }
        updateTabStyle(index)
    }

    private fun updateTabStyle(index: Int) {
        // Index 0 highlights tv1 and turns tv2 back to the outlined style; index 1 does the
        // reverse, and any other value changes neither.
        if (index == 0) {
            view!!.findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.textColor1))
            view!!.findViewById<TextView>(R.id.tv2).setBackgroundResource(R.drawable.round11_textcolor1_tr)
            view!!.findViewById<TextView>(R.id.tv1).setTextColor(resources.getColor(R.color.colorWhite))
            view!!.findViewById<TextView>(R.id.tv1).setBackgroundResource(R.color.colorMain)
        } else if (index == 1) {
            view!!.findViewById<TextView>(R.id.tv1).setTextColor(resources.getColor(R.color.textColor1))
            view!!.findViewById<TextView>(R.id.tv1).setBackgroundResource(R.drawable.round11_textcolor1_tr)
            view!!.findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.colorWhite))
            view!!.findViewById<TextView>(R.id.tv2).setBackgroundResource(R.color.colorMain)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var rightTextView: TextView? = null
        @SuppressLint("StaticFieldLeak")
        private var hostActivity: Activity? = null

        /**
         * Sets the header visibility and resets its text to "管理" without changing the per-tab
         * labels or the children's card views. Needs onActivityCreated to have run and the host to
         * be a MainActivity.
         */
        fun applyManageState(visibility: Int) {
            rightTextView!!.visibility = visibility
            rightTextView!!.text = "管理"
            if (visibility == View.GONE) {
                (hostActivity as MainActivity).setCard(60f)
            } else {
                (hostActivity as MainActivity).setCard(0f)
            }
        }
    }
}
