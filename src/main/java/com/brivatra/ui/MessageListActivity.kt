/*
 * Shows a paged list of messages with pull-to-refresh and load-more, and lets the user delete one
 * message or clear them all. Each network call goes through HttpUtils.post with a request id: 0
 * for the list and 1 for a delete. BaseActivity's callbacks (onStartLoading, onSuccess,
 * onStopLoading, onCodeError) branch on that id. The fields pageNo, msgId and deletePosition carry
 * state from a user action to its response: pageNo decides whether a list result replaces or
 * extends the list, and msgId decides whether a delete result clears everything or removes one
 * row. LoadSir layers over the list show an empty screen or a retry screen when there is nothing
 * to display.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.MessageListAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.MessageListModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import java.util.Objects

@SuppressLint("Registered")
class MessageListActivity(private val layoutId: Int=R.layout.activity_message_list):BaseActivity() {
    private var adapter: MessageListAdapter? = null
    /**
     * Wraps R.id.load for empty and retry screens. It is registered lazily, the first time such a
     * screen is needed.
     */
    private var loadService:LoadService<*>? = null
    /**
     * Wraps R.id.load2 while a delete request is running. It is registered again on each start.
     */
    private var loadingService:LoadService<*>? = null
    /**
     * Row index saved by onDeleteClick so the id 1 success branch knows which entry to remove.
     */
    private var deletePosition = 0
    /**
     * 0 means "clear all" (set by the header button). Any other value is the id of a single
     * message taken from the tapped row.
     */
    private var msgId = 0
    private var list: ArrayList<MessageListModel.RecordsBean>? = null
    /**
     * 1-based page number. Refresh resets it to 1, and load-more increments it before the request
     * is sent.
     */
    private var pageNo = 1


    override fun getLayoutId(): Int {
         return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so the title bar sits below it.
        val linearLayoutParams = findViewById<View>(R.id.view_top).layoutParams
        linearLayoutParams.height = getStatusBarHeight()
        findViewById<View>(R.id.view_top).layoutParams = linearLayoutParams
        findViewById<View>(R.id.view_top).visibility = View.VISIBLE
        findViewById<TextView>(R.id.include_tv_title).text = "消息列表"
        findViewById<TextView>(R.id.include_tv_right).text = "清空"
        // The clear button stays hidden until a page with at least one record arrives.
        findViewById<TextView>(R.id.include_tv_right).visibility = View.GONE
        findViewById<TextView>(R.id.include_tv_right).setOnClickListener {
            msgId = 0
            deleteMessage()
        }
        val mLayoutManager = LinearLayoutManager(activity)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mLayoutManager.reverseLayout = false
        findViewById<RecyclerView>(R.id.recycler).layoutManager = mLayoutManager
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageNo = 1
                loadMessageList()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pageNo++
                loadMessageList()
            }
        })
        // Triggers onRefresh, which runs the first load with pageNo 1.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()

    }

    private fun loadMessageList(){
        val dataManager = DataManager(activity)
        // The page size of 20 must match the 20 used in onSuccess's end-of-list checks. Request id
        // 0 routes the response to the list branches of the callbacks.
        HttpUtils.post(dataManager.getMsg_List(20, pageNo), this, this, 0)
    }

    private fun deleteMessage(){
        val dataManager = DataManager(activity)
        // Request id 1 routes the response to the delete branches. A msgId of 0 is sent for
        // clear-all.
        HttpUtils.post(dataManager.getMsg_DelMsgById(msgId), this, this, 1)
    }


    override fun onSuccess(ob: JsonResult<Objects>, id: Int) {
        super.onSuccess(ob, id)
        if (id==0){
            // Load-more stays enabled until the last page of 20 records has been reached
            if ((ob.data!! as MessageListModel).total%20==0 && (ob.data!! as MessageListModel).total/20 == pageNo){
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            }else{
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            }
            // A short page also ends paging. For example, total 45 on page 3 passes the check
            // above but returns 5 records, so load-more is disabled here.
            if ((ob.data!! as MessageListModel).records!!.size<20){
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            }
            if (list==null){
                list = ArrayList()
            }
            // A first-page result replaces everything, so the old rows are dropped before any new
            // ones are added.
            if (pageNo==1){
                list!!.clear()
                // An empty first page shows the empty screen and hides the clear button. It
                // returns early, so no adapter is created on this path.
                if ((ob.data!! as MessageListModel).records!!.isEmpty()){
                    if (loadService==null){
                        loadService = LoadSir.getDefault().register(findViewById(R.id.load))
                    }
                    loadService!!.showCallback(EmptyCallback().javaClass)
                    loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_myxx)
                    val textView = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
                    textView.text = "暂时没有消息哦"
                    if (adapter != null) {
                        findViewById<TextView>(R.id.include_tv_right).visibility = View.GONE
                        adapter!!.notifyDataSetChanged()
                    }
                    return
                }

            }

            // On later pages an empty result leaves the list as it was.
            if ((ob.data!! as MessageListModel).records!!.isNotEmpty()) {
                findViewById<TextView>(R.id.include_tv_right).visibility = View.VISIBLE
                list!!.addAll((ob.data!! as MessageListModel).records!!)
            }

            // The adapter is built once from `list` on the first non-empty result. After that,
            // every branch mutates `list` and only calls notifyDataSetChanged.
            if (adapter == null) {
                adapter = MessageListAdapter(activity.applicationContext, list!!)
                findViewById<RecyclerView>(R.id.recycler).adapter = adapter
                adapter!!.setOnItemClickListener(object : MessageListAdapter.OnItemClickListener{
                    override fun onItemClick(position: Int) {
                        val bundles = Bundle()
                        bundles.putString("title", list!![position].title)
                        // The message content is concatenated as-is into an HTML paragraph with a
                        // mobile viewport tag, then passed to WebViewActivity with the title.
                        bundles.putString("html",  "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no\" /><p style=\"font-size: 14px; text-indent: 1em; padding: 5px;width:100%;\">" + list!![position].content + "</p >")
                        showActivity(activity, WebViewActivity().javaClass, bundles)
                    }

                    override fun onDeleteClick(position: Int) {
                        deletePosition = position
                        msgId = list!![position].id
                        deleteMessage()
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }else if (id==1){
            // The list is only changed after the server confirms the delete.
            ToastUtils.showToast("删除成功")
            // msgId 0 means the header's clear-all button started this delete. Otherwise one row
            // at the saved deletePosition is removed.
            if (msgId==0){
                list!!.clear()
            }else{
                list!!.removeAt(deletePosition)
            }
            adapter!!.notifyDataSetChanged()
            // Removing the last row, or clearing all, switches to the empty screen and hides the
            // clear button.
            if (list!!.size==0){
                findViewById<TextView>(R.id.include_tv_right).visibility = View.GONE
                if (loadService==null){
                    loadService = LoadSir.getDefault().register(findViewById(R.id.load))
                }
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_myxx)
                val textView = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
                textView.text = "暂时没有消息"
            }
        }
    }

    override fun onStartLoading(id: Int) {
        super.onStartLoading(id)
        // Only delete requests get the load2 loading overlay. List loads use the refresh layout's
        // own indicator.
        if (id!=0){
            loadingService = LoadSir.getDefault().register(findViewById(R.id.load2))
        }
    }

    override fun onStopLoading(id: Int) {
        super.onStopLoading(id)
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout)!=null&&id==0){
            // The empty screen is lifted only if the reloaded list actually holds rows.
            if (loadService!=null&&list!=null){
                if (list!!.size!=0){
                    loadService!!.showSuccess()
                }
            }
            // Both are called because the same request id serves refresh and load-more. Only the
            // active animation matters.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
        if (id!=0){
            if (loadingService!=null){
                loadingService!!.showSuccess()
            }
        }
    }

    override fun onCodeError(message: String, code: Int, id: Int) {
        super.onCodeError(message, code, id)
        // A failed list request stops the refresh animations and turns load-more back on. It then
        // shows the empty screen and discards rows already loaded.
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout)!=null&&id==0){
            if (loadService!=null){
                loadService!!.showSuccess()
            }
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            if (loadService==null){
                loadService = LoadSir.getDefault().register(findViewById(R.id.load))
            }
            loadService!!.showCallback(EmptyCallback().javaClass)
            loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_myxx)
            val textView = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
            textView.text = "暂时没有消息哦"
            if (adapter != null&&list!=null){
                findViewById<TextView>(R.id.include_tv_right).visibility = View.GONE
                list!!.clear()
                adapter!!.notifyDataSetChanged()
            }
        }
        // Code 100000 replaces the screen with the custom callback. Tapping its text hides that
        // screen and starts a fresh refresh from page 1.
        if (code == 100000) {
            if (loadService==null){
                loadService = LoadSir.getDefault().register(findViewById(R.id.load))
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                //重试
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
            }
        }
        // Failures of non-list requests, such as deletes, are reported with the server message in
        // a toast.
        if (id!=0){
            ToastUtils.showToast(message)
        }
    }
}
