/*
 * Shows a paged list of members, loaded 20 at a time through the refresh layout's pull-to-refresh
 * and load-more callbacks. Each callback sets pageNum and calls loadData(), which posts the
 * request with this activity and tag 0, and the overrides below handle results for that tag.
 * onSuccess merges the page into records, which the adapter is built with, and decides whether
 * load-more stays on. onStopLoading and onCodeError end the refresh animation and switch the
 * `load` view between content, an empty view and a custom view through a loadService registered on
 * first need.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.MyMembersAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.MyMembersModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.activity_my_members.*
import java.util.Objects

/**
 * The layout id is a constructor parameter with a default value, and getLayoutId() returns it.
 */
@SuppressLint("Registered")
class MyMembersActivity(private val layoutId: Int = R.layout.activity_my_members) : BaseActivity() {

    /**
     * Page index sent with each request. It starts at 1, and onRefresh() resets it to 1 before reloading.
     */
    private var pageNum = 1 //当前请求页
    /**
     * Null until the first successful response creates it; the adapter is built with this list, so
     * later pages appended here appear after notifyDataSetChanged().
     */
    private var records: ArrayList<MyMembersModel.RecordsBean>? = null //成员列表
    /**
     * Registered on `load` only when an empty or custom view first has to be shown, so it stays
     * null while every response has records.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Created for the first page that reaches the adapter step; after that, responses only notify
     * it.
     */
    private var adapter: MyMembersAdapter? = null

    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * autoRefresh() at the end fires onRefresh, so the first load takes the same path as a
     * pull-to-refresh with pageNum 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //状态栏的高度
        val layoutParams = view_top.layoutParams
        // The spacer takes the status bar's height so the title row sits below the status bar.
        layoutParams.height = getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility = View.VISIBLE
        include_tv_title.text ="我的成员"
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.reverseLayout = false
        recycler.layoutManager = layoutManager
        //刷新和加载更多数据
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageNum = 1
                loadData()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Raised before the request is sent; onCodeError lowers it again if this page
                // fails.
                pageNum++
                loadData()
            }
        })
        //获取数据
        refreshLayout.autoRefresh()
    }

    private fun loadData() {
        // The page size 20 here must match the 20 used in onSuccess for the total and short-page
        // checks, and tag 0 is the value every callback tests for.
        HttpUtils.post(
            DataManager(activity).getUser_LowerLevelList(20, pageNum),
            this, this, 0
        )
    }

    override fun onSuccess(ob: JsonResult<Objects>, tag: Int) {
        super.onSuccess(ob, tag)
        if (tag == 0) {
            // The cast expects the response data to be a MyMembersModel; null data throws here.
            val data = ob.data!! as MyMembersModel
            // Example: total 40 on pageNum 2 gives 40 / 20 == 2, so this is the last full page and
            // setEnableLoadMore(false) is passed. Total 45 leaves a remainder, so setEnableLoadMore(true) is passed here.
            if (data.total % 20 == 0) {
                if (data.total / 20 == pageNum) {
                    refreshLayout.setEnableLoadMore(false) //是否启用加载更多
                } else {
                    refreshLayout.setEnableLoadMore(true)
                }
            } else {
                refreshLayout.setEnableLoadMore(true)
            }
            val list = data.records!!
            // A short page overrides the result above. For example, total 45 on page 3 returns 5
            // records and ends with setEnableLoadMore(false).
            if (list.size < 20) {
                refreshLayout.setEnableLoadMore(false)
            }
            if (this.records == null) {
                this.records = ArrayList<MyMembersModel.RecordsBean>()
            }
            // On the first page the old list is cleared, so a refresh replaces rather than
            // appends; an empty first page shows the empty view and returns before the adapter is
            // touched.
            if (pageNum == 1) {
                this.records!!.clear()
                if (list.isEmpty()) {
                    if (loadService == null) {
                        loadService = LoadSir.getDefault().register(load)
                    }
                    loadService!!.showCallback(EmptyCallback().javaClass)
                    loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mycy)
                    loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有成员哦"
                    return
                }
            }
            if (list.size != 0) {
                this.records!!.addAll(list)
            }
            // The adapter is only attached once records has something in it, because an empty
            // first page returns earlier.
            if (adapter == null) {
                adapter = MyMembersAdapter(activity, this.records!!)
                recycler.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onStartLoading(tag: Int) {
        super.onStartLoading(tag)
    }

    override fun onStopLoading(tag: Int) {
        super.onStopLoading(tag)
        // Content is restored only when records holds items, so an empty view shown by onSuccess
        // stays visible after loading stops.
        if (refreshLayout != null && tag == 0) {
            if (loadService != null) {
                if (records != null) {
                    if (records!!.size != 0) {
                        loadService!!.showSuccess()
                    }
                }
            }
            refreshLayout.finishRefresh()// 结束刷新数据
            refreshLayout.finishLoadMore()// 结束加载更多
        }
    }

    override fun onCodeError(message: String, code: Int, tag: Int) {
        super.onCodeError(message, code, tag)
        // A failed page steps back so that load-more asks for it again; the empty view shows only
        // when no members are listed.
        if (refreshLayout != null && tag == 0) {
            // For example, a failing page 3 sets pageNum to 2, so the next load-more asks for 3
            // again; page 1 is never lowered to 0.
            if (pageNum > 1) pageNum--
            if (loadService != null) {
                loadService!!.showSuccess()
            }
            refreshLayout.finishRefresh()// 结束刷新数据
            refreshLayout.finishLoadMore()// 结束加载更多
            // Load-more is switched back on after any failure, even if an earlier success had
            // turned it off.
            refreshLayout.setEnableLoadMore(true)
            if (records.isNullOrEmpty()) {
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(load)
                }
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mycy)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有成员哦"
            }
        }
        // Code 100000 replaces the empty view set just above with the custom view. Tapping its
        // text restores the content and calls autoRefresh() again.
        if (code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(load)
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            // Tapping the custom view's text goes back to pageNum 1 through onRefresh, whatever
            // page had failed.
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                refreshLayout.autoRefresh()
            }
        }
    }
}
