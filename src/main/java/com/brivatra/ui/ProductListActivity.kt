/*
 * Shows products in a two-column staggered grid under a row of tabs, with a search field, pull to
 * refresh and paged loading. On create it reads a title and a type from the intent, then requests
 * the tab list: child categories for type 3, otherwise a category list. When that list arrives,
 * the first tab's id becomes categoryId and an automatic refresh fetches page 1 of products. Every
 * network reply comes back through onSuccess, onStartLoading, onStopLoading and onCodeError, told
 * apart by request code 0 (child categories), 1 (category list) or 2 (product page). Each product
 * query reads page, name and categoryId, so these must be set before refreshLayout.autoRefresh()
 * is called.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Editable
import android.text.TextWatcher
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
import com.brivatra.entity.CategoryDtoModel
import com.brivatra.entity.ProductListModel
import com.brivatra.entity.SortModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.activity_product_list.*

import java.util.Objects

@SuppressLint("Registered")
class ProductListActivity(private val layoutId: Int = R.layout.activity_product_list) : BaseActivity(), View.OnClickListener {
    /**
     * The layout comes from the constructor argument, which defaults to
     * R.layout.activity_product_list.
     */
    override fun getLayoutId() = layoutId
    /**
     * Created on the first non-empty product page and kept afterwards; later pages only call
     * notifyDataSetChanged().
     */
    private var adapter: StoreDetailsAdapter? = null
    /**
     * Lazily registered over load and reused to show the empty state or the retry view for product
     * requests (code 2).
     */
    private var loadService: LoadService<*>? = null
    /**
     * Registered over load2 for the tab requests (codes 0 and 1) to cover the screen while they
     * load and to offer a retry when they fail.
     */
    private var loadService2: LoadService<*>? = null
    /**
     * Starts at 0 and is replaced by the first tab's id once the tab list arrives; tab taps
     * overwrite it.
     */
    private var categoryId: Int = 0
    /**
     * Read from the intent. It picks the tab request (3 versus the rest) and the product query (1,
     * 3 or other). It also sets a flag on the adapter (2).
     */
    private var type: Int = 0
    /**
     * Mutated in place: cleared on page 1 or on error and appended on later pages, so item clicks
     * index into the same rows the adapter shows.
     */
    private var products: ArrayList<ProductListModel.RecordsBean>? = null
    /**
     * One-based page number sent with every product query; onRefresh resets it and onLoadMore
     * increments it before the request.
     */
    private var page: Int = 1
    /**
     * Search keyword sent with every product query; it changes only on the keyboard's done action
     * or when the clear icon is tapped.
     */
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two columns, scrolling vertically.
        val staggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recycler.layoutManager = staggeredGridLayoutManager
        tv.text = intent.getStringExtra("name")
        type = intent.getIntExtra("type", 0)
        img_back.setOnClickListener(this)
        img.setOnClickListener(this)

        // onRefresh(...) starts again from page 1 and onLoadMore(...) advances one page; both pick the product
        // query by type.
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                if (type == 1) loadFilteredGoods()
                else if (type == 3) loadOtherGoods()
                else loadGoods()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                page++
                if (type == 1) loadFilteredGoods()
                else if (type == 3) loadOtherGoods()
                else loadGoods()
            }
        })

        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The clear icon is shown only while the field holds text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (et.text.toString() == "") {
                    img.visibility = View.GONE
                } else {
                    img.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Only the done action is handled and consumed; other actions return false so the default
        // handling still runs.
        et.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val manager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                if (manager.isActive) {
                    manager.hideSoftInputFromWindow(v.applicationWindowToken, 0)
                }
                // The keyword is saved before refreshLayout.autoRefresh() so the next product query sends
                // it.
                name = et.text.toString()
                refreshLayout.autoRefresh()
                true
            } else
                false
        }

        // Starts the chain: the tab list reply sets categoryId and triggers the first product
        // refresh, so no products load before it.
        if (type == 3) loadCategories()
        else loadSorts()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // finishTop() on AppManager is used here instead of calling finish() directly.
            R.id.img_back -> AppManager.getInstance().finishTop()
            R.id.img -> {
                // Setting empty text also hides the clear icon through the TextWatcher; name is
                // reset separately because the watcher does not update it.
                et.setText("")
                name = ""
                refreshLayout.autoRefresh()
            }
        }
    }

    /**
     * 根据父级ID获取分类
     */
    private fun loadCategories() {
        // The parent id comes from the intent and defaults to 0; the reply is handled under
        // request code 0.
        val params = DataManager(activity).getCategoryListByParentId(intent.getIntExtra("parentId", 0))
        HttpUtils.post(params, this, this, 0)
    }

    /**
     * 查询分类
     */
    private fun loadSorts() {
        // Both flags come from type, e.g. type 0 sends (1, 0), type 1 sends (0, 1) and type 2 or
        // any other value sends (0, 0); the reply is request code 1.
        val params = DataManager(activity).getGoods_CategoryList(if (type == 0) 1 else 0, if (type == 1) 1 else 0)
        HttpUtils.post(params, this, this, 1)
    }

    /**
     * 商品列表
     */
    private fun loadGoods() {
        // Pages of 20 items; the third argument is 1 only for type 0. Like the two queries below,
        // it reports under request code 2.
        val params = DataManager(activity).getGoods_List(20, page, if (type == 0) 1 else 0, name, categoryId)
        HttpUtils.post(params, this, this, 2)
    }

    private fun loadFilteredGoods() {
        // Same query as loadGoods with the third argument fixed at 0 and an extra trailing
        // argument of 1.
        val params = DataManager(activity).getGoods_List(20, page, 0, name, categoryId, 1)
        HttpUtils.post(params, this, this, 2)
    }

    /**
     * 产品其它列表
     */
    private fun loadOtherGoods() {
        // Uses the separate getGoods_ListQT query with the same page size, page, keyword and
        // categoryId.
        val params = DataManager(activity).getGoods_ListQT(20, page, 0, name, categoryId)
        HttpUtils.post(params, this, this, 2)
    }

    /**
     * Holds the tab text views in display order so a tap can reset all colours and highlight the
     * tapped index.
     */
    private val tabViews = arrayListOf<TextView>()
    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        if (requestCode == 0) {
            // A non-empty list selects the first entry and refreshes. An empty list shows the
            // empty state, because no product query will be made.
            if ((ob.data!! as ArrayList<CategoryDtoModel>).size > 0) {
                categoryId = (ob.data!! as ArrayList<CategoryDtoModel>)[0].id
                refreshLayout.autoRefresh()
            } else {
                if (loadService == null)
                    loadService = LoadSir.getDefault().register(load)
                val emptyCallback = EmptyCallback().javaClass
                loadService!!.showCallback(emptyCallback)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
                val tvEmpty = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
                tvEmpty.text = "还没有商品哦"
            }
            // Old tabs are removed before inflating new ones, so repeated replies do not stack
            // duplicate tabs.
            ll.removeAllViews()
            tabViews.clear()
            (ob.data!! as ArrayList<CategoryDtoModel>).forEachIndexed { index, categoryDto ->
                val v = LayoutInflater.from(activity).inflate(R.layout.item_productlist, null)
                val tv = v.findViewById<TextView>(R.id.item_tv)
                tv.text = categoryDto.name
                // The first tab starts highlighted, matching the categoryId chosen above.
                if (index == 0) tv.setTextColor(resources.getColor(R.color.colorMain))
                else tv.setTextColor(resources.getColor(R.color.textColor7))
                tabViews.add(tv)
                tv.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val size = tabViews.size
                        for (i in 0 until size) {
                            tabViews[i].setTextColor(resources.getColor(R.color.textColor7))
                        }
                        tabViews[index].setTextColor(resources.getColor(R.color.colorMain))
                        // The id is read from the captured reply by the tab's index, so it matches
                        // the order the tabs were built in.
                        categoryId = (ob.data!! as ArrayList<CategoryDtoModel>)[index].id
                        refreshLayout.autoRefresh()
                    }
                })
                ll.addView(v)
            }
        } else if (requestCode == 1) {
            // Same handling as request code 0, but the list holds SortModel entries from the
            // category list request.
            if ((ob.data!! as ArrayList<SortModel>).size > 0) {
                categoryId = (ob.data!! as ArrayList<SortModel>)[0].id
                refreshLayout.autoRefresh()
            } else {
                if (loadService == null)
                    loadService = LoadSir.getDefault().register(load)
                val emptyCallback = EmptyCallback().javaClass
                loadService!!.showCallback(emptyCallback)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
                val tvEmpty = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
                tvEmpty.text = "还没有商品哦"
            }
            ll.removeAllViews()
            tabViews.clear()
            (ob.data!! as ArrayList<SortModel>).forEachIndexed { index, categoryDto ->
                val v = LayoutInflater.from(activity).inflate(R.layout.item_productlist, null)
                val tv = v.findViewById<TextView>(R.id.item_tv)
                tv.text = categoryDto.name
                if (index == 0) tv.setTextColor(resources.getColor(R.color.colorMain))
                else tv.setTextColor(resources.getColor(R.color.textColor7))
                tabViews.add(tv)
                tv.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val size = tabViews.size
                        for (i in 0 until size) {
                            tabViews[i].setTextColor(resources.getColor(R.color.textColor7))
                        }
                        tabViews[index].setTextColor(resources.getColor(R.color.colorMain))
                        categoryId = (ob.data!! as ArrayList<SortModel>)[index].id
                        refreshLayout.autoRefresh()
                    }
                })
                ll.addView(v)
            }
        } else if (requestCode == 2) {
            // Load more is turned off when total is an exact multiple of 20 and this is the last
            // page, e.g. total 40 on page 2; total 45 on page 2 leaves it on.
            if ((ob.data!! as ProductListModel).total % 20 == 0 && (ob.data!! as ProductListModel).total / 20 == page) {
                refreshLayout.setEnableLoadMore(false)//设置加载更多是否可用
            } else {
                refreshLayout.setEnableLoadMore(true)//设置加载更多是否可用
            }
            // A short page also ends paging, e.g. 5 records on page 3 of a 45-item total, which
            // the check above cannot detect.
            if ((ob.data!! as ProductListModel).records!!.size < 20) {
                refreshLayout.setEnableLoadMore(false)//设置加载更多是否可用
            }
            if (products == null) {
                products = ArrayList()
            }
            // A refresh replaces the list. An empty first page shows the empty state, refreshes
            // any existing adapter with the now-cleared list, and stops before adding anything.
            if (page == 1) {
                products!!.clear()
                if ((ob.data!! as ProductListModel).records!!.isEmpty()) {
                    if (loadService == null)
                        loadService = LoadSir.getDefault().register(load)
                    val emptyCallback = EmptyCallback().javaClass
                    loadService!!.showCallback(emptyCallback)
                    loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
                    val tvEmpty = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
                    tvEmpty.text = "还没有商品哦"
                    if (adapter != null)
                        adapter!!.notifyDataSetChanged()
                    return
                }
            }
            if ((ob.data!! as ProductListModel).records!!.size != 0) products!!.addAll((ob.data!! as ProductListModel).records!!)
            // The adapter is built once around products. Its click handler passes the tapped
            // item's id and type in the bundle to ProductDetailsActivity.
            if (adapter == null) {
                adapter = StoreDetailsAdapter(activity, products!!)
                recycler.adapter = adapter
                if (type == 2) adapter!!.setShowRakeBack(true)
                adapter!!.setOnItemClickListener(object : StoreDetailsAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val bundle = Bundle()
                        bundle.putInt("id", products!![position].id)
                        bundle.putInt("type", products!![position].type)
                        showActivity(activity, ProductDetailsActivity().javaClass, bundle)
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Product pages use the refresh layout's own spinner, so only the tab requests get the
     * full-screen load2 cover with a white background.
     */
    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        if (requestCode == 2) return
        loadService2 = LoadSir.getDefault().register(load2)
        loadService2!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        // Only tab requests need their loadService2 cover removed here.
        if (requestCode == 2) {
        } else {
            if (loadService2 != null) loadService2!!.showSuccess()
        }
        // Guards against the view being gone, e.g. when the reply arrives after the screen has
        // been torn down.
        if (refreshLayout == null) return

        if (requestCode == 2) {
            // The empty state is hidden only when products were loaded, so an empty first page
            // keeps showing it.
            if (loadService != null && products != null)
                if (products!!.size != 0) loadService!!.showSuccess()
            // Both are finished, because this callback does not know whether the request came from
            // a refresh or a load more.
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
        }
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // A failed product request ends both refresh states, turns load more back on, shows the
        // empty state and empties any existing list.
        if (refreshLayout != null && requestCode == 2) {
            if (loadService != null) loadService!!.showSuccess()
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            refreshLayout.setEnableLoadMore(true)//设置加载更多是否可用
            if (loadService == null)
                loadService = LoadSir.getDefault().register(load)
            val emptyCallback = EmptyCallback().javaClass
            loadService!!.showCallback(emptyCallback)
            loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
            val tvEmpty = loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
            tvEmpty.text = "还没有商品哦"
            if (adapter != null) {
                products!!.clear()
                adapter!!.notifyDataSetChanged()
            }
        }
        // Error code 100000 replaces that empty state with CustomCallback, whose custom_tv tap
        // hides it and calls refreshLayout.autoRefresh().
        if (code == 100000 && requestCode == 2) {
            if (loadService == null)
                loadService = LoadSir.getDefault().register(load)
            val customCallback = CustomCallback().javaClass
            loadService!!.showCallback(customCallback)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                refreshLayout.autoRefresh()
            }
        }
        // Tab request failures fall through to a retry view on loadService2.
        if (requestCode == 2) return
        if (loadService2 == null)
            loadService2 = LoadSir.getDefault().register(load2)
        val customCallback = CustomCallback().javaClass
        loadService2!!.showCallback(customCallback)
        loadService2!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
            loadService2!!.showSuccess()
            // retry the same request that onCreate started
            if (type == 3) loadCategories()
            else loadSorts()
        }
    }
}
