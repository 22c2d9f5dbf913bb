/*
 * Shows a two-tab screen, each tab a MyCollectionFragment built with index 0 or 1 and placed in
 * the R.id.frame container. onCreate sizes the top spacer, sets the title and back button, adds
 * the first fragment, then wires both cards to onClick. A card click stores selectIndex and calls
 * switchTab, which opens a new transaction, adds the fragment if needed, shows it, hides the
 * other, restyles both tab labels and commits. fragmentTransaction is a shared field, so
 * showSelectedFragment only works while switchTab's transaction is still open.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.CardView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.ui.fragment.MyCollectionFragment

@SuppressLint("Registered")
class MyCollectionActivity(private val layoutId: Int = R.layout.activity_my_collection) : BaseActivity(), View.OnClickListener {
    private lateinit var fragmentManager: FragmentManager
    private lateinit var fragmentTransaction: FragmentTransaction
    private lateinit var fragments: ArrayList<Fragment>
    private var selectIndex = 0
    /**
     * Closing goes through AppManager.finishTop(); being an object, the listener keeps no
     * reference to this activity.
     */
    private object BackClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            AppManager.getInstance().finishTop()
        }
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toplayoutParams: ViewGroup.LayoutParams = findViewById<View>(R.id.view_top)
                .getLayoutParams()
        // The spacer takes the status bar height, so the title row sits below the status bar.
        toplayoutParams.height = getStatusBarHeight()
        findViewById<View>(R.id.view_top).setLayoutParams(toplayoutParams)
        findViewById<View>(R.id.view_top).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title).text = "我的收藏"
        findViewById<ImageView>(R.id.img_back).setOnClickListener(BackClickListener)
        // This sets fragments and fragmentManager, which switchTab reads; these lateinit fields
        // would throw if read before this call.
        initFragments()
        findViewById<CardView>(R.id.card1).setOnClickListener(this)
        findViewById<CardView>(R.id.card2).setOnClickListener(this)

    }
    fun getLoad():View {
        return  findViewById(R.id.load2)
    }
    override fun onClick(view: View?) {
        // A null view throws here; any id other than the two cards is ignored.
        when (view!!.id) {
            R.id.card1 -> {
                selectIndex = 0
                switchTab()
            }
            R.id.card2 -> {
                selectIndex = 1
                switchTab()
            }
            else -> {
            }
        }

    }
    private fun initFragments() {
        fragments = ArrayList()
        fragments.add(MyCollectionFragment(R.layout.fragment_my_collection,0))
        fragments.add(MyCollectionFragment(R.layout.fragment_my_collection,1))
        fragmentManager = supportFragmentManager
        fragmentTransaction = fragmentManager.beginTransaction()
        // Only the first tab is added at start; the second is added on its first selection.
        fragmentTransaction.add(R.id.frame, fragments[0])
        fragmentTransaction.commit()
    }

    private fun switchTab() {
        fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = fragments[selectIndex]
        fragments[selectIndex].onPause()
        // An already added fragment is not added again; a new one is added in the same transaction
        // that then shows it.
        if (fragment.isAdded) {
            ((fragment)).onResume()
        } else {
            fragmentTransaction.add(R.id.frame, fragment)
        }
        showSelectedFragment(selectIndex)
        fragmentTransaction.commit()
    }

    private fun showSelectedFragment(selectIndex: Int) {
        var i = 0
        val len = fragments.size
        // For selectIndex 1 this shows fragments[1] and hides fragments[0]; for 0 it does the
        // reverse.
        while (i < len) {
            val fragment = fragments[i]
            if (selectIndex == i) {
                fragmentTransaction.show(fragment)
            } else {
                fragmentTransaction.hide(fragment)
            }
            i++
        }
        updateTabStyles(selectIndex)
    }

    private fun updateTabStyles(selectIndex: Int) {

        // The selected label gets white text on colorMain, the other gets textColor1 with the
        // rounded drawable; any other index changes nothing.
        if (selectIndex == 0) {
            findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.textColor1))
            findViewById<TextView>(R.id.tv2).setBackgroundResource(R.drawable.round11_textcolor1_tr)
            findViewById<TextView>(R.id.tv1).setTextColor(resources.getColor(R.color.colorWhite))
            findViewById<TextView>(R.id.tv1).setBackgroundResource(R.color.colorMain)
        } else if (selectIndex == 1) {
            findViewById<TextView>(R.id.tv1).setTextColor(resources.getColor(R.color.textColor1))
            findViewById<TextView>(R.id.tv1).setBackgroundResource(R.drawable.round11_textcolor1_tr)
            findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.colorWhite))
            findViewById<TextView>(R.id.tv2).setBackgroundResource(R.color.colorMain)
        }

    }
}
