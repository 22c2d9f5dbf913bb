/*
 * Shows the user's after-sale and refund orders as a paged list in a pull-to-refresh RecyclerView.
 * Each onResume calls autoRefresh, whose onRefresh sets pageNo to 1 and calls loadOrderPage, and
 * scrolling to the end calls onLoadMore, which increments pageNo first. Both post request code 0,
 * and the reply comes back through onSuccess, onStopLoading or onCodeError. onSuccess uses pageNo
 * to decide whether the page replaces or extends orderList. The adapter and the LoadSir service on
 * R.id.load are created lazily on first need and then reused. The adapter holds orderList itself,
 * so later changes appear after notifyDataSetChanged.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.AfterSaleOrderAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.AfterSaleOrderModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import java.util.ArrayList
import java.util.Objects

/**
 * 退款/售后订单
 */
@SuppressLint("Registered")
class AfterSaleOrderActivity constructor() : BaseActivity() {

    /**
     * One-based page number that the next response belongs to; onSuccess compares it against the
     * reported total.
     */
    private var pageNo = 1
    private var adapter: AfterSaleOrderAdapter? = null
    /**
     * The same list instance the adapter is built with, so it is only cleared and refilled, never
     * replaced.
     */
    private var orderList: ArrayList<AfterSaleOrderModel.RecordsBean>? = null
    /**
     * Created on first use by whichever of onSuccess or onCodeError needs to show a placeholder
     * first.
     */
    private var loadService: LoadService<*>? = null

    // 布局id
    private var layoutId: Int = R.layout.activity_after_sale_order

    /**
     * getLayoutId returns whatever layout is passed here instead of the default.
     */
    constructor(id: Int) : this() {
        layoutId = id
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer view to the status bar height so the title sits below the status
        // bar.
        val layoutParams = findViewById<View>(R.id.view_top).layoutParams
        layoutParams.height = getStatusBarHeight()
        this.findViewById<View>(R.id.view_top).layoutParams = layoutParams
        this.findViewById<View>(R.id.view_top).visibility = View.VISIBLE
        findViewById<TextView>(R.id.include_tv_title).text = "售后订单"
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.reverseLayout = false
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager

        // Both gestures reload through loadOrderPage; only the page number set beforehand differs.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageNo = 1
                loadOrderPage()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pageNo++
                loadOrderPage()
            }
        })
    }

    /**
     * Stops any indicator left running, then autoRefresh, which reloads from page 1 each time the
     * screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
    }

    // 获取售后订单页面
    private fun loadOrderPage() {
        // The page size of 20 must match the 20 used in onSuccess to decide whether more pages
        // exist.
        val params = DataManager(activity).getOrderRefundPageList(20, pageNo)
        // Request code 0 is what onStopLoading and onCodeError check before finishing the refresh
        // indicators.
        HttpUtils.post(params, this, this, 0)
    }

    /**
     * Every record access casts data to AfterSaleOrderModel with non-null assertions, so a null
     * data or records field throws.
     */
    override fun onSuccess(ob: JsonResult<Objects>, requestCodeId: Int) {
        super.onSuccess(ob, requestCodeId)
        // With total 40 and pageNo 2, 40 % 20 == 0 and 40 / 20 == 2, so setEnableLoadMore(false) is called. With
        // total 45, the first check fails and setEnableLoadMore(true) is called.
        if ((ob.data!! as AfterSaleOrderModel).total % 20 == 0) {
            if ((ob.data!! as AfterSaleOrderModel).total / 20 == pageNo) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            } else {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        }
        // Applied after the total check and overrides it. A page of fewer than 20 records always
        // ends with setEnableLoadMore(false).
        if ((ob.data!! as AfterSaleOrderModel).records!!.size < 20) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        }
        if (orderList == null) {
            orderList = ArrayList()
        }
        // Page 1 replaces the list. An empty first page shows the empty placeholder and returns
        // before any adapter is created.
        if (pageNo == 1) {
            orderList!!.clear()
            if ((ob.data!! as AfterSaleOrderModel).records!!.isEmpty()) { // 空布局
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
                }
                loadService!!.showCallback(EmptyCallback().javaClass)

                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
                return
            }
        }
        if ((ob.data!! as AfterSaleOrderModel).records!!.size != 0) {
            orderList!!.addAll((ob.data!! as AfterSaleOrderModel).records!!)
        }
        // The adapter is built on the first response with records, and every later page only
        // triggers a redraw.
        if (adapter == null) {
            adapter = AfterSaleOrderAdapter(activity.applicationContext, orderList!!)
            findViewById<RecyclerView>(R.id.recycler).adapter = adapter
            adapter!!.setOnItemClickListener(object : AfterSaleOrderAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    val bundle = Bundle()
                    // The tapped record itself is passed in serialized form for the refund details
                    // screen.
                    bundle.putSerializable("model", orderList!![position])
                    showActivity(activity, RefundDetailsActivity().javaClass, bundle)
                }

                override fun onItemSecondaryClick(position: Int) {
                    val bundle = Bundle()
                    bundle.putInt("producerId", orderList!![position].producerId)
                    showActivity(activity, StoreDetailsActivity().javaClass, bundle)
                }
            })
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onStartLoading(requestCodeId: Int) {
        super.onStartLoading(requestCodeId)
    }

    /**
     * Shows the list again only when it holds rows, so an empty first page keeps its empty
     * placeholder.
     */
    override fun onStopLoading(requestCodeId: Int) {
        super.onStopLoading(requestCodeId)
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null) {
            if (requestCodeId == 0) {
                // 用户刷新, 加载更多
                if (loadService != null && orderList != null) {
                    if (orderList!!.size != 0) {
                        loadService!!.showSuccess()
                    }
                }
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        }
    }

    /**
     * A failed request 0 shows the empty placeholder and clears the visible rows, but re-enables
     * load more.
     */
    override fun onCodeError(message: String, code: Int, requestCodeId: Int) {
        super.onCodeError(message, code, requestCodeId)
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null) {
            if (requestCodeId == 0) {
                // 用户刷新, 加载更多
                if (loadService != null) {
                    loadService!!.showSuccess()
                }
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
                // 显示空布局
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
                }
                loadService!!.showCallback(EmptyCallback().javaClass)
                if (adapter != null) {
                    // orderList is non-null here because the adapter is only built after the list
                    // exists.
                    orderList!!.clear()
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
        // Checked for every request code, and it replaces any empty placeholder shown above with
        // CustomCallback.
        if (code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            // Tapping custom_tv calls showSuccess() and then autoRefresh() on the refresh layout.
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener { loadService!!.showSuccess(); findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh() }
        }
    }
}
