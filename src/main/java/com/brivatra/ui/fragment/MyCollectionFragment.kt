/*
 * Shows a paged list of the user's collected items of one collectType, loaded twenty at a time
 * through HttpUtils.post with this fragment as the callback, and lets the user open an entry or
 * remove it. Each request carries a state tag, 0 for a page load and 1 for a deletion, and
 * onStartLoading, onSuccess, onCodeError and onStopLoading branch on that tag. The records list is
 * handed to the adapter once, so it is cleared and appended in place and the adapter is notified.
 * The page and position fields carry request context from each call to its callback. An
 * empty-state layout registered with LoadSir replaces the list when nothing is left.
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
import com.brivatra.adapter.MyCollectionAdapter
import com.brivatra.base.BaseFragment
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.MyCollectonModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.MyCollectionActivity
import com.brivatra.ui.ProductDetailsActivity
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import java.util.Objects

/**
 * Lint flags fragments whose constructor takes arguments, and this one takes layoutId and
 * collectType.
 */
@SuppressLint("ValidFragment")
class MyCollectionFragment(private val layoutId: Int, val collectType: Int) :BaseFragment(){
    /**
     * Created on the first successful page load and shared with the adapter, so it must be mutated
     * rather than reassigned, or the adapter would keep showing the old list.
     */
    private var records: ArrayList<MyCollectonModel.RecordsBean>?=null
    /**
     * loadService covers the fragment's own load view for empty and retry states, while
     * loadingService covers the activity's load view during deletions.
     */
    private var loadService: LoadService<*>?=null
    private var loadingService: LoadService<*>?=null
    private var adapter: MyCollectionAdapter? = null
    /**
     * Index of the entry whose deletion is pending; it is set before deleteCollect and read again
     * when the state 1 response succeeds.
     */
    private var position = 0
    /**
     * One-based page number sent with every list request.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return layoutId
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        var layoutManager= LinearLayoutManager(getAttachedActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.reverseLayout = false
        var recycler= view!!.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = layoutManager
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
             .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                 // Pull to refresh: restart from the first page
                 override fun onRefresh(refreshLayout: RefreshLayout) {
                     page=1
                     loadCollects()
                 }
                 // Load more: request the next page
                 override fun onLoadMore(refreshLayout: RefreshLayout) {
                     page++
                     loadCollects()
                 }
             })
         // Triggers onRefresh, so the first page loads without a separate call here.
         view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
             .autoRefresh()
    }
    private fun loadCollects() {
        // The page size of 20 must match the 20 used in the paging checks in onSuccess.
        HttpUtils.post(DataManager(getAttachedActivity()!!.applicationContext)
                .getGoods_Collects(20,page,collectType), this, this, 0)
    }
    private fun deleteCollect() {
        // Uses the stored position, so it must only run after that field has been set.
        HttpUtils.post(DataManager(getAttachedActivity()!!)
                .getGoods_DelCollect(records!![position].collectId),
                this, this, 1)
    }
    override fun onSuccess(ob: JsonResult<Objects>, state: Int) {
        super.onSuccess(ob, state)
        if (state == 0) {
            // No more pages once the last full page has been loaded
            if ((ob.data!! as MyCollectonModel).total % 20 == 0&&(ob.data!! as MyCollectonModel).total / 20 == page) {
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                    .setEnableLoadMore(false)
            } else {
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                    .setEnableLoadMore(true)
            }
            // A short page also ends paging: with a total of 45, page 3 returns 5 records, and 5 <
            // 20 turns load-more off.
            if((ob.data!! as MyCollectonModel).records!!.size<20){
                view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                    .setEnableLoadMore(false)
            }
            if (records == null) {
                records= ArrayList()
            }
            // The first page replaces the list rather than adding to it; an empty first page shows
            // the empty state and stops there.
            if(page==1){
                records!!.clear()
                if ((ob.data!! as MyCollectonModel).records!!.isEmpty()) {
                    if (loadService == null) {
                        loadService = LoadSir.getDefault()
                            .register(view!!.findViewById<View>(R.id.load))
                    }
                    loadService!!.showCallback(EmptyCallback().javaClass)
                    loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img)
                        .setImageResource(R.mipmap.image_mysc)
                    loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text =
                            "还没有收藏哦"
                    // The list was just cleared, so a live adapter must redraw to drop the old
                    // rows.
                    adapter?.notifyDataSetChanged()
                    return
                }
            }
            if((ob.data!! as MyCollectonModel).records!!.size!=0) {
                records!!.addAll((ob.data!! as MyCollectonModel).records!!)
            }
            // The adapter is built only once, bound to the shared records list; later pages just
            // notify it.
            if(adapter==null){
                adapter= MyCollectionAdapter(
                    getAttachedActivity()!!.applicationContext,
                    records!!,collectType)
                view!!.findViewById<RecyclerView>(R.id.recycler)
                    .adapter=adapter
                adapter!!.setOnItemClickListener(object : MyCollectionAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // Only entries with auditStatus 0 open the detail screen; any other status
                        // shows a toast instead.
                        if(records!![position].auditStatus==0){
                            val bundle = Bundle()
                            bundle.putInt("type",collectType)
                            bundle.putInt("id",records!![position].id)
                            showActivityWithExtras(getAttachedActivity(), ProductDetailsActivity().javaClass,bundle)
                        }else{
                            ToastUtils.showToast("该商品已下架")
                        }
                    }
                    override fun onItemDetailClick(position: Int) {
                        this@MyCollectionFragment.position=position
                        deleteCollect()
                    }
                })
            }else{
                adapter!!.notifyDataSetChanged()
            }
        }else if (state == 1) {
            // The deletion is applied locally by removing the stored index instead of reloading
            // the page.
            records!!.removeAt(position)
            adapter!!.notifyDataSetChanged()
            if (records!!.size == 0) {
                if (loadService == null) {
                    loadService = LoadSir.getDefault()
                        .register(view!!.findViewById<View>(R.id.load))
                }
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img)
                    .setImageResource(R.mipmap.image_mysc)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text =
                    "还没有收藏哦"
            }
        }
    }
    /**
     * Only non-list requests, meaning deletions, register the activity's load view; page loads
     * rely on the refresh layout's own indicator.
     */
    override fun onStartLoading(state: Int) {
        super.onStartLoading(state)
        if (state!=0){
            loadingService= LoadSir.getDefault().register((getAttachedActivity() as MyCollectionActivity).getLoad())
        }
    }
    override fun onCodeError(message: String, code: Int, state: Int) {
        super.onCodeError(message, code, state)
        // A failed page load ends both refresh animations, re-enables load-more, shows the empty
        // state and clears any rows already shown.
        if (view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!= null && state == 0) {
            if (loadService != null) {
                loadService!!.showSuccess()
            }
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            if (loadService == null) {
                loadService = LoadSir.getDefault()
                    .register(view!!.findViewById<View>(R.id.load))
            }
            loadService!!.showCallback(EmptyCallback().javaClass)
            loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img)
                .setImageResource(R.mipmap.image_mysc)
            loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有收藏哦"
            if (adapter != null) {
                records!!.clear()
                adapter!!.notifyDataSetChanged()
            }
        }
        // For this code a custom layout is shown, and tapping its text hides the layout and starts
        // a fresh refresh.
        if(code==100000){
            if (loadService == null) {
                loadService = LoadSir.getDefault()
                    .register(view!!.findViewById<View>(R.id.load))
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv)
                .setOnClickListener {
                    loadService!!.showSuccess()
                    view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
                }
        }
        // Errors from deletions are reported with a toast, while page-load errors are shown
        // through the empty state above.
        if (state != 0) {
            ToastUtils.showToast(message)
        }
    }
    override fun onStopLoading(state: Int) {
        super.onStopLoading(state)
        // Ends the refresh and load-more animations after a page request, but reveals the list
        // only when records is non-empty, so an empty state set in onSuccess stays visible.
        if (view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null && state == 0) {
            if (loadService != null && records != null && records!!.size != 0) {
                loadService!!.showSuccess()
            }
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
        // Clears the overlay registered in onStartLoading once a deletion finishes.
        if (state != 0) {
            if (loadingService != null) {
                loadingService!!.showSuccess()
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
