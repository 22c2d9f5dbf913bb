/*
 * Shows a paged list of withdrawal records, 20 per request, using a pull-to-refresh layout for
 * reloading and paging. A refresh resets page to 1 and a load-more advances it, and both go
 * through loadRecords, which posts with tag 0. The tag-0 callbacks then share the page, records,
 * adapter and loadService fields: onSuccess sets whether load more is allowed and fills the list,
 * onStopLoading ends the spinners, and onCodeError steps the page back. An empty first page shows
 * the empty view, and error code 100000 shows a retry view whose button refreshes again.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.WithdrawalsRecordAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.WithdrawalsRecordModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.activity_withdrawals_record.*
import java.util.ArrayList
import java.util.Objects

/**
 * 描述：提现记录
 */
@SuppressLint("Registered")
class WithdrawalsRecordActivity(private var layoutId: Int = R.layout.activity_withdrawals_record) : BaseActivity() {
    override fun getLayoutId() = layoutId

    private var loadService: LoadService<*>? = null
    private var records: ArrayList<WithdrawalsRecordModel.RecordsBean>? = null
    private var adapter: WithdrawalsRecordAdapter? = null
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so the title sits below the status bar.
        val layoutParams = view_top.layoutParams
        layoutParams.height = getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility = View.VISIBLE

        include_tv_title.text = "提现记录"

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.reverseLayout = false
        recycler.layoutManager = layoutManager
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                loadRecords()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before the request; onCodeError steps it back if that
                // request fails.
                page++
                loadRecords()
            }
        })
        // The first load happens through onRefresh, which sets page to 1 before calling
        // loadRecords.
        refreshLayout.autoRefresh()
    }

    private fun loadRecords() {
        val withdrawList = DataManager(activity).getUser_WithdrawList(20, page)
        // Tag 0 is the value that onSuccess, onStopLoading and onCodeError check to recognise this
        // request.
        HttpUtils.post(withdrawList, this, this, 0)
    }

    override fun onSuccess(ob: JsonResult<Objects>, what: Int) {
        super.onSuccess(ob, what)
        // Load more is turned off when the total fills whole pages and this is the last one: with
        // total 40, page 2 gives 40 % 20 == 0 and 40 / 20 == 2, so it is disabled; with total 45
        // it stays on.
        if ((ob.data!! as WithdrawalsRecordModel).total % 20 == 0) {
            if ((ob.data!! as WithdrawalsRecordModel).total / 20 == page) {
                refreshLayout.setEnableLoadMore(false)
            } else {
                refreshLayout.setEnableLoadMore(true)
            }
        } else {
            refreshLayout.setEnableLoadMore(true)
        }

        // A page with fewer than 20 rows is always the last, whatever the total-based check above
        // decided.
        if ((ob.data!! as WithdrawalsRecordModel).records!!.size < 20) {
            refreshLayout.setEnableLoadMore(false)
        }

        if (records == null) {
            records = ArrayList()
        }

        // Page 1 replaces the list rather than appending to it, so a refresh never duplicates
        // rows.
        if (page == 1) {
            records!!.clear()
            if ((ob.data!! as WithdrawalsRecordModel).records!!.isEmpty()) {
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(load)
                }
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mytxjl)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有提现记录哦"
                // Returning here skips the adapter setup, so the adapter can still be null after
                // an empty first page.
                return
            }
        }

        if ((ob.data!! as WithdrawalsRecordModel).records!!.size != 0) {
            records!!.addAll((ob.data!! as WithdrawalsRecordModel).records!!)
        }

        if (adapter == null) {
            // The adapter is given the records list; later pages are added to that list and the
            // adapter is told to redraw.
            adapter = WithdrawalsRecordAdapter(activity, records!!)
            recycler.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onStartLoading(what: Int) {
        super.onStartLoading(what)
    }

    override fun onStopLoading(what: Int) {
        super.onStopLoading(what)
        // Returns early if the refreshLayout view lookup yields null.
        if (refreshLayout == null) {
            return
        }
        if (what == 0) {
            // The loading view is swapped for the list only when records exist, so an empty view
            // set in onSuccess stays visible.
            if (loadService != null && records != null) {
                if (records!!.size != 0) {
                    loadService!!.showSuccess()
                }
            }
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
        }
    }

    override fun onCodeError(message: String, code: Int, what: Int) {
        super.onCodeError(message, code, what)
        // A failed tag 0 request steps back from the page it asked for, ends both spinners,
        // re-enables load more and shows the empty view only if no records are listed.
        if (refreshLayout != null && what == 0) {
            if (page > 1) page--
            if (loadService != null) {
                loadService!!.showSuccess()
            }
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            refreshLayout.setEnableLoadMore(true)
            if (records.isNullOrEmpty()) {
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(load)
                }
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mytxjl)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有提现记录哦"
            }
        }

        // show the retry view
        if (code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(load)
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            // The retry button hides the retry view and calls autoRefresh, which reloads from page
            // 1.
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                refreshLayout.autoRefresh()
            }
        }
    }
}
