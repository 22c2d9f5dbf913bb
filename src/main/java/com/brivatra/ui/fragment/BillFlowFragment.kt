/*
 * Shows one bill type's records in a pull-to-refresh RecyclerView, 20 per page and grouped by
 * year. Refresh resets page to 1 and load-more increments it. Both call loadBills, which posts a
 * request tagged with key 0 and answered through this fragment's own callbacks. onSuccess decides
 * whether more pages exist, merges the page into the shared bills list and hands that same list to
 * the adapter. onStopLoading and onCodeError end the refresh animations and switch the LoadSir
 * overlay between empty, custom and success states.
 */
package com.brivatra.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brivatra.R
import com.brivatra.adapter.BillFlowAdapter01
import com.brivatra.base.BaseFragment
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.BillFlowModel01
import com.brivatra.entity.BillFlowModel02
import com.brivatra.http.DataManager
import com.brivatra.http.DisposableInterface
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import java.util.Objects

@SuppressLint("ValidFragment")
class BillFlowFragment(private var layoutId :Int, private val billType :String): BaseFragment() {
	private var adapter :BillFlowAdapter01? = null
	private var loadService :LoadService<*>? = null
	/**
	 * Year groups shown by the adapter; it is created lazily and refilled in place so the
	 * adapter's reference stays valid.
	 */
	private var bills :ArrayList<BillFlowModel01>? = null
	/**
	 * One-based page number sent with each request and read again in onSuccess to decide whether
	 * to clear or append.
	 */
	private var page :Int = 1
	override fun getLayoutId() :Int {
		return layoutId
	}
	override fun onActivityCreated(savedInstanceState :Bundle?) {
		super.onActivityCreated(savedInstanceState)
		val layoutManager = LinearLayoutManager(getAttachedActivity())
		layoutManager.orientation = LinearLayoutManager.VERTICAL
		layoutManager.reverseLayout = false
		view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
		view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object: OnRefreshLoadMoreListener {
			override fun onRefresh(refreshLayout :RefreshLayout) {
				page = 1
				loadBills()
			}
			override fun onLoadMore(refreshLayout :RefreshLayout) {
				page ++
				loadBills()
			}
		})
		// Triggers onRefresh at once, so the first page loads without a user gesture.
		view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
	}
	private fun loadBills() {
		val data= DataManager(getAttachedActivity()!!.applicationContext).getUser_BillpageList(billType, 20, page)
		// Key 0 tags this request; every callback below acts only when key or type is 0.
		HttpUtils.Companion.post(data, this, this, 0)
	}
	override fun onSuccess(ob :JsonResult<Objects>, key :Int) {
		super.onSuccess(ob, key)
		if (key == 0) {
			// Load-more is disabled when total is an exact multiple of 20 and this page is the
			// last. For example, total 40 on page 2 gives 40 / 20 == 2, so it is disabled.
			if ((ob.data!! as BillFlowModel02).total % 20 == 0) {
				if ((ob.data!! as BillFlowModel02).total / 20 == page) {
					view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
				}else {
					view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
				}
			}else {
				view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
			}
			// A short page also ends paging. For example, total 45 on page 3 returns 5 records,
			// which disables load-more.
			if ((ob.data!! as BillFlowModel02).records!!.size < 20) {
				view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
			}
			if (bills == null) {
				bills = arrayListOf<BillFlowModel01>()
			}
			// The first page replaces the old contents. If it is empty, the empty overlay is shown
			// and the method returns before the adapter is created.
			if (page == 1) {
				bills!!.clear()
				if ((ob.data!! as BillFlowModel02).records!!.isEmpty()) {
					if (loadService == null) {
						loadService = LoadSir.getDefault().register(view!!.findViewById<View>(R.id.load))
					}
					loadService!!.showCallback(EmptyCallback().javaClass)
					loadService!!.loadLayout.findViewById<ImageView>(com.brivatra.R.id.empty_img).setImageResource(R.mipmap.image_myls)
					loadService!!.loadLayout.findViewById<TextView>(com.brivatra.R.id.empty_tv).text = "暂时没有账单流水哦"
					adapter?.notifyDataSetChanged()
					return
				}
			}
			if ((ob.data!! as BillFlowModel02).records!!.size != 0) {
				var lastGroup :BillFlowModel01? = null
				// Starts from the year of the last existing group so a page can continue it. The
				// value is "" when no groups exist yet.
				var year :String? = if (bills!!.size == 0) {""}else {bills!![bills!!.size - 1].year}
				var list :ArrayList<BillFlowModel02.RecordsBean>? = null
				// Group records by year; a year carried over from the previous page continues the last group
				for (i in 0..(ob.data!! as BillFlowModel02).records!!.size - 1) {
					if ((ob.data!! as BillFlowModel02).records!![i].year  == year) {
						// If the first record of a new page has the same year as the previous
						// page's last group, its records are appended to that group's list instead
						// of opening a duplicate year.
						if (i == 0 && year != "") {
							lastGroup = bills!![bills!!.size - 1]
							list = bills!![bills!!.size - 1].records
							lastGroup!!.records = list
							bills!!.set(bills!!.size - 1, lastGroup)
						}
						list!!.add((ob.data!! as BillFlowModel02).records!![i])
					}else {
						var bill = BillFlowModel01()
						bill.year = (ob.data!! as BillFlowModel02).records!![i].year!!
						list = arrayListOf<BillFlowModel02.RecordsBean>()
						bill.records = list
						list.add((ob.data!! as BillFlowModel02).records!![i])
						bills!!.add(bill)
					}
					year = (ob.data!! as BillFlowModel02).records!![i].year!!
				}
				(view!!.findViewById<TextView>(R.id.tv1)).setText("收入：" + (ob.data!! as BillFlowModel02).income /100f)
				(view!!.findViewById<TextView>(R.id.tv2)).setText("支出：" + (ob.data!! as BillFlowModel02).expend/100f)
			}
			// The adapter is built once on the first successful page; later pages only notify it,
			// because it shares the bills list.
			if (adapter == null) {
				adapter = BillFlowAdapter01(getAttachedActivity()!!.applicationContext, bills!!)
				view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
			}else {
				adapter!!.notifyDataSetChanged()
			}
		}
	}
	override fun onStartLoading(type :Int) {
		super.onStartLoading(type)
	}
	override fun onStopLoading(type :Int) {
		super.onStopLoading(type)
		// The view check skips work once the view is gone. The empty overlay is cleared only if
		// some groups were loaded.
		if (view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null && type == 0) {
			if (loadService != null) {
				if (bills != null) {
					if (bills!!.size != 0) {
						loadService!!.showSuccess()
					}
				}
			}
			view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
			view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
		}
	}
	override fun onCodeError(message :String, code :Int, key :Int) {
		super.onCodeError(message, code, key)
		if (view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null && key == 0) {
			if (loadService != null) {
				loadService!!.showSuccess()
			}
			view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
			view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
			// Load-more is re-enabled after a failure so the user can retry the next page.
			view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
			if (loadService == null) {
				loadService = LoadSir.getDefault().register(view!!.findViewById<View>(R.id.load))
			}
			loadService!!.showCallback(EmptyCallback().javaClass)
			loadService!!.loadLayout.findViewById<ImageView>(com.brivatra.R.id.empty_img).setImageResource(R.mipmap.image_myls)
			loadService!!.loadLayout.findViewById<TextView>(com.brivatra.R.id.empty_tv).text = "暂时没有账单流水哦"
			// The adapter is notified and then the shared list is cleared.
			if (adapter != null && bills != null) {
				adapter!!.notifyDataSetChanged()
				bills!!.clear()
			}
		}
		// This check runs for any key and shows the custom overlay. Tapping its text hides it and
		// restarts a refresh from page 1.
		if (code == 100000) {
			if (loadService == null) {
				loadService = LoadSir.getDefault().register(view!!.findViewById<View>(R.id.load))
			}
			loadService!!.showCallback(CustomCallback().javaClass)
			loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener(object:android.view.View.OnClickListener {
				override fun onClick(v :android.view.View?) {
					loadService!!.showSuccess()
					view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
				}
			})
		}
	}
	override fun onDestroyView() {
		super.onDestroyView()
	}
}
