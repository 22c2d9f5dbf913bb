/*
 * Runs a product search screen with a recent-search history panel above a two-column result grid
 * that pages through results. Every server call goes through HttpUtils.post with a request id (0
 * for a product page, 1 for loading history, 2 for clearing history), and the onStartLoading,
 * onSuccess, onStopLoading and onCodeError overrides switch on that id. Searching, or tapping a
 * history chip, sets keyWord and calls autoRefresh on refreshLayout, whose refresh listener resets
 * pageIndex to 1 and loads page one. The fields list, adapter and the three LoadService holders
 * are shared by those callbacks.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivatra.R
import com.brivatra.adapter.StoreDetailsAdapter
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.ProductListModel
import com.brivatra.entity.SearchForModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.api.RefreshLayout
import kotlinx.android.synthetic.main.activity_search_for.*

import java.util.ArrayList
import java.util.Objects

@SuppressLint("Registered")
/**
 * 搜索
 */
class SearchForActivity(private val layoutId: Int= R.layout.activity_search_for) : BaseActivity(), View.OnClickListener {
    /**
     * Returns the layout passed to the constructor, which defaults to activity_search_for when the
     * activity is built with no arguments.
     */
    override fun getLayoutId() = layoutId

    private var adapter: StoreDetailsAdapter? = null
    /**
     * Created on the first product response and handed to the adapter as its data, so later clear
     * and addAll calls on this same instance are what the grid shows after notifyDataSetChanged.
     */
    private var list: ArrayList<ProductListModel.RecordsBean>? = null
    /**
     * One-based page number sent with request 0: load-more raises it before the request, refresh
     * sets it back to 1.
     */
    private var pageIndex = 1
    private var keyWord = ""//搜索关键词
    /**
     * History shown as chips: filled from request 1, appended locally on each search (repeats are
     * kept), emptied on a successful clear.
     */
    private var models = arrayListOf<SearchForModel>()//搜索历史
    /**
     * Status overlay over the product area, registered on first need and reused; loadService2 and
     * loadService3 cover the history and clear requests.
     */
    private var loadService: LoadService<*>? = null
    private var loadService2: LoadService<*>? = null
    private var loadService3: LoadService<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so content starts below it.
        val params = view_top.layoutParams
        params.height = getStatusBarHeight()
        view_top.layoutParams = params
        view_top.visibility = View.VISIBLE
        // Only logged-in users fetch history; for them the input is enabled in onSuccess for
        // request 1, for others it is enabled right here.
        if(AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)){
            loadRecentSearches()//最近搜索记录

        }else{
            et.isEnabled = true
        }

        // Two columns, vertical scrolling.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recycler.layoutManager = layoutManager
        img_back.setOnClickListener(this)
        img.setOnClickListener(this)
        img_del.setOnClickListener(this)
        refreshLayout.setOnRefreshLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener {
            // pageIndex is raised before the request, so the next page is the one fetched.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pageIndex++
                loadProducts()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageIndex = 1
                loadProducts()
            }
        })
        et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The clear button is shown only while the field holds text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (et.text.toString() == "") {
                    img.visibility = View.GONE
                } else {
                    img.visibility = View.VISIBLE
                }
            }

        })
        et.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled; returning true consumes it and
                // other actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
                    }
                    keyWord = et.text.toString()
                    // An empty search shows the history panel again and removes any status overlay
                    // from the product area instead of querying.
                    if (keyWord == "") {
                        ll.visibility = View.VISIBLE
                        if (loadService != null) {
                            loadService!!.showSuccess()
                        }
                        refreshLayout.visibility = View.GONE
                    } else {
                        ll.visibility = View.GONE
                        refreshLayout.visibility = View.VISIBLE
                        // autoRefresh leads to onRefresh, which resets pageIndex to 1 and calls
                        // loadProducts with the new keyWord.
                        refreshLayout.autoRefresh()
                        tv.text = "最近搜索记录"
                        img_del.visibility = View.VISIBLE
                        val s = SearchForModel()
                        s.keyWord = keyWord
                        // The term is added only to the local list; no request here stores it on
                        // the server.
                        models.add(s)
                        showSearchHistory()
                    }
                    return true;
                }
                return false;
            }

        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.img_back -> AppManager.getInstance().finishTop()
            R.id.img_del -> clearSearchHistory()
            // The clear button empties the input and keyword and switches back from results to the
            // history panel.
            R.id.img -> {
                et.setText("")
                keyWord = ""
                ll.visibility = View.VISIBLE
                refreshLayout.visibility = View.GONE
                if (loadService != null) {
                    loadService!!.showSuccess()
                }
            }
        }
    }

    /**
     * 显示搜索历史
     */
    private fun showSearchHistory() {
        // The container is emptied first, so each call rebuilds the chips from models without
        // duplicating them.
        warp.removeAllViews()
        for (index in models.indices) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_search_for, null)
            val tv_key = view.findViewById<TextView>(R.id.item_tv)
            tv_key.text = models[index].keyWord
            // Each chip captures its index, runs the same search flow as the keyboard action, and
            // puts the term into the field with the cursor at the end.
            view.setOnClickListener {
                keyWord = models[index].keyWord!!
                ll.visibility = View.GONE
                refreshLayout.visibility = View.VISIBLE
                refreshLayout.autoRefresh()
                et.setText(keyWord)
                et.setSelection(et.text!!.length)
            }
            warp.addView(view)
        }
    }

    /**
     * 搜索
     */
    private fun loadProducts() {
        // Page size 20 here must match the 20 used by the paging checks in onSuccess.
        val request = DataManager(activity).getGoods_List(20, pageIndex, keyWord)
        HttpUtils.post(request, this@SearchForActivity, this, 0)
    }

    private fun loadRecentSearches() {
        val request = DataManager(activity).getGetSearch_Late()
        HttpUtils.post(request, this@SearchForActivity, this, 1)
    }

    /**
     * 删除搜索历史记录
     */
    private fun clearSearchHistory() {
        val request = DataManager(activity).getGetSearch_Clear()
        HttpUtils.post(request, this@SearchForActivity, this, 2)
    }

    override fun onSuccess(ob: JsonResult<Objects>, id: Int) {
        super.onSuccess(ob, id)
        // Load-more is turned off when this page is the last one. Example: total 40 on page 2
        // gives 40 % 20 == 0 and 40 / 20 == 2, so it is disabled; total 45 leaves remainder 5 and
        // is enabled here.
        if (id == 0) {
            if ((ob.data!! as ProductListModel).total % 20 == 0) {
                if ((ob.data!! as ProductListModel).total / 20 == pageIndex) {
                    refreshLayout.setEnableLoadMore(false)
                } else {
                    refreshLayout.setEnableLoadMore(true)
                }
            } else {
                refreshLayout.setEnableLoadMore(true)
            }
            // A page shorter than 20 also ends paging and overrides the step above; with total 45,
            // page 3 returns 5 records and load-more is disabled.
            if ((ob.data!! as ProductListModel).records!!.size < 20) {
                refreshLayout.setEnableLoadMore(false)
            }
            if (list == null) {
                list = arrayListOf()
            }
            // Page one replaces earlier results; if it is empty, the empty overlay is shown, the
            // cleared list is pushed to any adapter, and the method returns before the adapter is
            // created.
            if (pageIndex == 1) {
                list!!.clear()
                if ((ob.data!! as ProductListModel).records!!.isEmpty()) {
                    if (loadService == null) {
                        loadService = LoadSir.getDefault().register(load)
                    }
                    loadService!!.showCallback(EmptyCallback().javaClass)
                    loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
                    loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有商品哦"
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                    }

                    return
                }
            }
            if ((ob.data!! as ProductListModel).records!!.size != 0) {
                list!!.addAll((ob.data!! as ProductListModel).records!!)
            }

            // The adapter is built once around list; its item click opens product details with the
            // tapped record's id and type in the bundle.
            if (adapter == null) {
                adapter = StoreDetailsAdapter(activity, list!!)
                recycler.adapter = adapter
                adapter!!.setOnItemClickListener(object : StoreDetailsAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val bundle = Bundle()
                        bundle.putInt("id", list!![position].id)
                        bundle.putInt("type", list!![position].type)
                        showActivity(
                            activity, ProductDetailsActivity().javaClass, bundle
                        )
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        } else if (id == 1) {
            // Request 1: server history is appended to models and the history panel is shown, with
            // a no-records message and no delete button when the list is empty.
            models.addAll(ob.data!! as Collection<SearchForModel>)
            ll.visibility = View.VISIBLE
            if ((ob.data!! as ArrayList<*>).size == 0) {
                tv.text = "暂无搜索记录"
                img_del.visibility = View.GONE
            } else {
                showSearchHistory()
            }
            // Enables input once history has loaded, which is what enables the field for logged-in
            // users.
            et.isEnabled = true
        } else if (id == 2) {
            ToastUtils.showToast("删除成功")
            tv.text = "暂无搜索记录"
            img_del.visibility = View.GONE
            models.clear()
            showSearchHistory()
        }
    }

    override fun onStartLoading(id: Int) {
        super.onStartLoading(id)
        // A new overlay is registered over load2 or load3 on each start of request 1 or 2; the
        // history overlay gets a white background.
        if (id == 1) {
            loadService2 = LoadSir.getDefault().register(load2)
            loadService2!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
        }
        if (id == 2) {
            loadService3 = LoadSir.getDefault().register(load3)
        }
    }

    override fun onStopLoading(id: Int) {
        super.onStopLoading(id)
        // For product requests, the overlay is cleared only when results exist, so an empty-state
        // callback shown for an empty first page stays visible; both finish calls are made because
        // either a refresh or a load-more may be running.
        if (refreshLayout != null && id == 0) {
            if (loadService != null) {
                if (list != null && list!!.size != 0) {
                    loadService!!.showSuccess()
                }
            }
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
        }
        if (id == 1) {
            if (loadService2 != null) {
                loadService2!!.showSuccess()
            }
        }
        if (id == 2) {
            if (loadService3 != null) {
                loadService3!!.showSuccess()
            }
        }
    }

    /**
     * For a failed product request the grid is emptied and the empty overlay is shown, with
     * load-more enabled again.
     */
    override fun onCodeError(message: String, code: Int, requestId: Int) {
        super.onCodeError(message, code, requestId)
        if (refreshLayout != null && requestId == 0) {

            if (loadService != null) {
                loadService!!.showSuccess()
            }
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            refreshLayout.setEnableLoadMore(true)
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(load)
            }
            loadService!!.showCallback(EmptyCallback().javaClass)
            loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
            loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有商品哦"
            if (adapter != null) {
                list!!.clear()
                adapter!!.notifyDataSetChanged()
            }
        }
        // Request 0 with this code shows the custom callback, whose tap returns the area to
        // success and calls refreshLayout.autoRefresh().
        if (requestId == 0 && code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(load)
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                refreshLayout.autoRefresh()
            }
        }
        // A failed history request shows the custom overlay, whose tap clears it and calls
        // loadRecentSearches again.
        if (requestId == 1) {
            if (loadService2 == null) {
                loadService2 = LoadSir.getDefault().register(load2)
            }
            loadService2!!.showCallback(CustomCallback().javaClass)
            loadService2!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService2!!.showSuccess()
                loadRecentSearches()
            }
        }
        // The server message is shown as a toast for every failed request except the clear
        // request.
        if (requestId != 2) {
            ToastUtils.showToast(message)
        }
    }
}
