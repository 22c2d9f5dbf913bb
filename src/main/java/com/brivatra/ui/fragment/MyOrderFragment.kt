/*
 * Lists one status tab of the user's orders page by page and turns each row's buttons into the
 * next step for that order's status. Pull-to-refresh and load-more send the same page request with
 * state 0. onSuccess replaces or appends records by page, builds MyOrderAdapter on the first
 * non-empty page, and only notifies it after that. Cancel, receipt and payment go through
 * OrderPayHelper with this fragment as listener, and each ends in reload(), which re-runs the
 * refresh. onStartLoading and onStopLoading use the state to choose between the list's refresh
 * header and a load view on MyOrderActivity.
 */
package com.brivatra.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.MyOrderAdapter
import com.brivatra.base.BaseFragment
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.MyOrderModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.LogisticsDetailsActivity
import com.brivatra.ui.MyOrderActivity
import com.brivatra.ui.OrderDetailsActivity
import com.brivatra.ui.OrderPayHelper
import com.brivatra.ui.ProductReviewActivity
import com.brivatra.ui.StoreDetailsActivity
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import java.io.Serializable
import java.util.Objects

/**
 * 我的订单列表：status is the orderStatus the tab lists (ALL for every order).
 */
@SuppressLint("ValidFragment")
class MyOrderFragment(private val layoutRes: Int, private val status: String) : BaseFragment() {
    /**
     * Null until the first successful list answer. Once the adapter exists it holds this same
     * list, so clearing and adding here is what the adapter shows.
     */
    private var records: ArrayList<MyOrderModel.RecordsBean>? = null
    private var loadService: LoadService<*>? = null
    /**
     * Registered on the host activity's load view for each request other than the list one, and
     * set back to success when that request stops.
     */
    private var loadingService: LoadService<*>? = null
    private var adapter: MyOrderAdapter? = null
    private var orderPay: OrderPayHelper? = null
    /**
     * The 1-based page sent with each list request. A refresh sets it to 1 and a load-more raises
     * it before sending, so onSuccess knows whether to replace or append.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return layoutRes
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val layoutManager = LinearLayoutManager(getAttachedActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        // A paid order has left WAIT_PAY, so the list is read again.
        orderPay = OrderPayHelper(getAttachedActivity()!!, this, this) { reload() }
        // Both directions send the same request; only the page differs.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                loadOrders()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                page++
                loadOrders()
            }
        })
    }

    /**
     * Runs when the tab is shown and when the screen comes back, so a status changed elsewhere
     * (details, payment, review) shows in every tab.
     */
    override fun onResume() {
        super.onResume()
        reload()
        orderPay?.onResume()
    }

    private fun reload() {
        // Starts the header's refresh animation, which fires onRefresh and so fetches page 1. The
        // view may already be gone, so the calls are null-safe.
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.autoRefresh()
    }

    /**
     * The answer comes back in onSuccess with state 0, and onStopLoading with state 0 ends the
     * header or footer animation.
     */
    private fun loadOrders() {
        // The first argument is the page size (limit).
        HttpUtils.post(DataManager(getAttachedActivity()!!).getOrderPageList(20, status, page), this, this, 0)
    }

    override fun onSuccess(ob: JsonResult<Objects>, state: Int) {
        super.onSuccess(ob, state)
        // State 0 is the list page; states 1 and 2 are the answers shown as a cancelled order and
        // a confirmed receipt.
        when (state) {
            0 -> {
                val model = ob.data!! as MyOrderModel
                // A page shorter than 20 rows is the last one.
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(model.records!!.size >= 20)
                if (records == null) {
                    records = ArrayList()
                }
                // A first page replaces the list. An empty first page shows the empty view and
                // returns before the adapter is built, so the adapter may still be null here.
                if (page == 1) {
                    records!!.clear()
                    if (model.records!!.isEmpty()) {
                        if (loadService == null) {
                            loadService = LoadSir.getDefault().register(view!!.findViewById<View>(R.id.load))
                        }
                        loadService!!.showCallback(EmptyCallback().javaClass)
                        loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有订单哦"
                        adapter?.notifyDataSetChanged()
                        return
                    }
                }
                // Later pages are added after the rows already there: a second page of 20 rows
                // gives 40 rows in the list.
                records!!.addAll(model.records!!)
                // Hides an empty view shown by an earlier empty load, if one was registered.
                loadService?.showSuccess()
                if (adapter == null) {
                    // Built once around the shared records list, so every click position below
                    // indexes records directly.
                    adapter = MyOrderAdapter(getAttachedActivity()!!, records!!)
                    view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
                    adapter!!.setOnItemClickListener(object : MyOrderAdapter.OnOrderClickListener {
                        override fun onItemClick(position: Int) {
                            val bundle = Bundle()
                            bundle.putInt("orderId", records!![position].id)
                            showActivityWithExtras(getAttachedActivity(), OrderDetailsActivity().javaClass, bundle)
                        }

                        override fun onDetailClick(position: Int) {
                            val bundle = Bundle()
                            bundle.putInt("producerId", records!![position].producerId)
                            showActivityWithExtras(getAttachedActivity(), StoreDetailsActivity().javaClass, bundle)
                        }

                        // item_tv5: 取消订单, 联系商家 or 查看物流, by status.
                        override fun onTraceClick(position: Int) {
                            val order = records!![position]
                            // Statuses not listed here leave the button without an action.
                            when (order.orderStatus) {
                                "WAIT_PAY" -> OrderPayHelper.confirmCancel(getAttachedActivity()!!, this@MyOrderFragment, this@MyOrderFragment, order.id)
                                "WAIT_SEND_SHIP" -> startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.shop!!.custoPhone)))
                                "WAIT_CONFIRM_SHIP", "WAIT_COMMENT" -> {
                                    val bundle = Bundle()
                                    bundle.putSerializable("model", order.orderItems as Serializable)
                                    bundle.putString("logisticsNum", order.logisticsNum)
                                    bundle.putInt("orderId", order.id)
                                    showActivityWithExtras(getAttachedActivity(), LogisticsDetailsActivity().javaClass, bundle)
                                }
                            }
                        }

                        // item_tv6: 去付款, 确认收货 or 去评价, by status.
                        override fun onActionClick(position: Int) {
                            val order = records!![position]
                            when (order.orderStatus) {
                                "WAIT_PAY" -> {
                                    // The first line's type picks the currency for the whole
                                    // order: 0 shows yuan, anything else shows 熊掌.
                                    val type = order.orderItems!![0].type
                                    // Fees are divided by 100 for display, and 熊掌 drop the
                                    // fraction: a totalXbFee of 12345 gives 123.45, shown as
                                    // "123熊掌".
                                    val payText = if (type == 0) "¥" + order.totalRmbFee / 100 else (order.totalXbFee / 100).toInt().toString() + "熊掌"
                                    orderPay!!.pay(order.id.toString(), type, payText)
                                }
                                "WAIT_CONFIRM_SHIP" -> OrderPayHelper.confirmReceipt(getAttachedActivity()!!, this@MyOrderFragment, this@MyOrderFragment, order.id)
                                "WAIT_COMMENT" -> {
                                    // The list's lines don't say which are reviewed: an order of
                                    // several products is reviewed from its details, one by one.
                                    if (order.orderItems!!.size > 1) return onItemClick(position)
                                    // Only a one-product order gets here. productImg holds
                                    // comma-separated images and the first is sent to the review
                                    // screen, so "a.jpg,b.jpg" sends "a.jpg".
                                    val item = order.orderItems!![0]
                                    val bundle = Bundle()
                                    bundle.putInt("type", 0)
                                    bundle.putString("img", item.productImg!!.split(",")[0])
                                    bundle.putInt("orderId", order.id)
                                    bundle.putInt("productId", item.productId)
                                    showActivityWithExtras(getAttachedActivity(), ProductReviewActivity().javaClass, bundle)
                                }
                            }
                        }
                    })
                } else {
                    // Later loads reuse the adapter; the list it holds was already changed above.
                    adapter!!.notifyDataSetChanged()
                }
            }
            // The order's status changed, so the list is read again and the order drops from or
            // moves within it.
            1 -> {
                ToastUtils.showToast("订单已取消")
                reload()
            }
            2 -> {
                ToastUtils.showToast("确认收货成功")
                reload()
            }
        }
    }

    override fun onStartLoading(state: Int) {
        super.onStartLoading(state)
        // Actions on a row cover the screen's load view; the list shows its own refresh header.
        if (state != 0) {
            // The cast requires the host to be MyOrderActivity; a new registration is made for
            // each such request.
            loadingService = LoadSir.getDefault().register((getAttachedActivity() as MyOrderActivity).getLoad())
        }
    }

    override fun onStopLoading(state: Int) {
        super.onStopLoading(state)
        // A list request can come from either a refresh or a load-more, so both animations are
        // ended.
        if (state == 0) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
        } else {
            // Clears the load view that was put over the screen when the action started.
            loadingService?.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, state: Int) {
        super.onCodeError(message, code, state)
        // Only a list request failing with code 100000 gets the custom view, whose custom_tv hides
        // it and reloads on tap; every other error, list or action, is only a toast.
        if (state == 0 && code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(view!!.findViewById<View>(R.id.load))
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                reload()
            }
        } else {
            ToastUtils.showToast(message)
        }
    }
}
