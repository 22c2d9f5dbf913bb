/*
 * A two-pane catalogue screen that fetches a category list, marks its first entry selected, then
 * pages that category's products 20 at a time into a second list. Each request goes through
 * HttpUtils.post with request code 0 for categories or 1 for products, and every callback
 * (onSuccess, onStartLoading, onStopLoading, onCodeError) branches on that code. The fields
 * selectedCategoryId and page decide what loadProducts asks for. A category change resets page to
 * 1, and load-more increments it. LoadSir overlays registered on the load2 and load views show
 * loading, empty and retry states.
 */
package com.brivatra.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.SortAdapter01
import com.brivatra.adapter.SortAdapter02
import com.brivatra.base.BaseFragment
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.ProductListModel
import com.brivatra.entity.SortModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.ProductDetailsActivity
import com.brivatra.ui.SearchForActivity
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.fragment_sort.*
import java.util.Objects

/**
 * The constructor takes a layout id, but every parameter has a default, so Kotlin also emits a
 * no-argument constructor; a recreated fragment gets R.layout.fragment_sort.
 */
@SuppressLint("ValidFragment")
class SortFragment(private var layoutId: Int = R.layout.fragment_sort) : BaseFragment(), View.OnClickListener {

    /**
     * Created on the first category response and reused afterwards. It shares the categories list
     * by reference, so later responses refill that list in place and only call
     * notifyDataSetChanged.
     */
    private var categoryAdapter: SortAdapter01? = null
    /**
     * Like categoryAdapter, it holds the products list itself, so appends and clears show up after
     * a notify.
     */
    private var productAdapter: SortAdapter02? = null
    private var loadService: LoadService<*>? = null
    private var emptyLoadService: LoadService<*>? = null
    private var categories: ArrayList<SortModel>? = null
    private var products: ArrayList<ProductListModel.RecordsBean>? = null

    /**
     * Stays -1 until the first category arrives; the retry handler in onCodeError reads -1 as the
     * signal to reload categories instead of products.
     */
    private var selectedCategoryId = -1
    /**
     * One-based. A value of 1 means the next product response replaces the list instead of
     * appending to it.
     */
    private var page = 1

    override fun getLayoutId(): Int = layoutId

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 初始化数据列表
        val layoutManager = LinearLayoutManager(getAttachedActivity())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.reverseLayout = false
        recycler01.layoutManager = layoutManager

        val productLayoutManager = LinearLayoutManager(getAttachedActivity())
        productLayoutManager.orientation = LinearLayoutManager.VERTICAL
        productLayoutManager.reverseLayout = false
        recycler02.layoutManager = productLayoutManager

        card.setOnClickListener(this)

        // 加载分类
        loadCategories()

        // 加载商品
        refreshLayout.setOnLoadMoreListener { ++page;loadProducts() }

        // Only paging is offered; pull-to-refresh stays off, and products reload only through a
        // category change or retry.
        refreshLayout.setEnableRefresh(false)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.card -> showActivity(getAttachedActivity(), SearchForActivity().javaClass)
        }
    }

    /**
     * 加载分类
     */
    private fun loadCategories() {
        val dataManager = DataManager(getAttachedActivity()!!.applicationContext)
        val model = dataManager.getGoods_CategoryList(-1, 0)
        // Request code 0 routes the response to the category branch of onSuccess and the loading
        // callbacks.
        HttpUtils.post(model, this, this, 0)
    }

    /**
     * 加载产品list
     */
    private fun loadProducts() {
        val dataManager = DataManager(getAttachedActivity()!!.applicationContext)
        // The page size of 20 must match the 20 used in onSuccess to detect the last page.
        val model = dataManager.getGoods_ListFL(20, page, selectedCategoryId)
        HttpUtils.post(model, this, this, 1)
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        if (requestCode == 0) { // 分类
            // An empty category list changes nothing and requests no products.
            if ((ob.data!! as ArrayList<*>).size != 0) {
                if (categories == null) {
                    categories = ArrayList()
                }
                categories!!.clear()
                categories!!.addAll(ob.data!! as ArrayList<SortModel>)
                if (categories != null && categories!!.size > 0) {
                    // The first category starts highlighted, matching the selectedCategoryId set
                    // further down.
                    categories!![0].setBool(true)
                }

                if (categoryAdapter == null) {
                    categoryAdapter = SortAdapter01(getAttachedActivity()!!.applicationContext, categories!!)
                    recycler01.adapter = categoryAdapter
                    categoryAdapter!!.setOnItemClickListener(object : SortAdapter01.OnSortItemClickListener{
                        override fun onItemClick(position : Int) {
                            // All flags are cleared first so only the tapped row stays
                            // highlighted.
                            for (i in 0 until categories!!.size) {
                                categories!![i].setBool(false)
                            }
                            categories!![position].setBool(true)
                            categoryAdapter!!.notifyDataSetChanged()
                            selectedCategoryId = categories!![position].id
                            // Resetting to page 1 makes the response replace the previous
                            // category's products.
                            page = 1
                            loadProducts()
                        }
                    })
                } else {
                    categoryAdapter!!.notifyDataSetChanged()
                }

                // Every successful category load falls back to the first category and reloads its
                // products from page 1.
                if (categories != null && categories!!.size > 0) {
                    selectedCategoryId = categories!![0].id
                    page = 1
                    loadProducts()
                }
            }
        } else if (requestCode == 1) { // 产品list

            // With total 40, page 2 gives 40 % 20 == 0 and 40 / 20 == 2, so load-more turns off.
            // With total 45 this test always enables it, and the check below turns it off when
            // page 3 returns only 5 records.
            if ((ob.data!! as  ProductListModel).total % 20 == 0) {
                if ((ob.data!! as  ProductListModel).total/20 == page) {
                    refreshLayout.setEnableLoadMore(false)
                } else {
                    refreshLayout.setEnableLoadMore(true)
                }
            } else {
                refreshLayout.setEnableLoadMore(true)
            }

            if ((ob.data!! as  ProductListModel).records!!.size < 20) {
                refreshLayout.setEnableLoadMore(false)
            }

            if (products == null) {
                products = ArrayList()
            }
            // An empty first page clears the list, shows the empty view and returns before any
            // adapter is created. An existing adapter is notified so old rows disappear.
            if (page == 1) {
                products!!.clear()
                if ((ob.data!! as  ProductListModel).records!!.isEmpty()) {
                    if (emptyLoadService == null) {
                        emptyLoadService = LoadSir.getDefault().register(load)
                    }
                    emptyLoadService!!.showCallback(EmptyCallback().javaClass)
                    val emptyImg = emptyLoadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img)
                    emptyImg.setImageResource(R.mipmap.image_mysp)
                    val emptyTv = emptyLoadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
                    emptyTv.text = "还没有商品哦"
                    if (productAdapter != null) {
                        productAdapter!!.notifyDataSetChanged()
                    }
                    return
                }
            }
            // Pages after the first are appended to the same list the adapter already holds.
            if ((ob.data!! as  ProductListModel).records!!.size != 0) {
                products!!.addAll((ob.data!! as  ProductListModel).records!!)
            }
            if (productAdapter == null) {
                productAdapter = SortAdapter02(getAttachedActivity()!!.applicationContext, products!!)
                recycler02.adapter = productAdapter
                productAdapter!!.setOnItemClickListener(object : SortAdapter02.OnItemClickListener {
                    override fun onItemClick(pos: Int) {
                        val bundle = Bundle()
                        // The detail screen receives the product's type and id from the clicked
                        // row.
                        bundle.putInt("type", products!![pos].type)
                        bundle.putInt("id", products!![pos].id)
                        showActivityWithExtras(getAttachedActivity(), ProductDetailsActivity().javaClass, bundle)
                    }
                })
            } else {
                productAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        if (requestCode == 0) {
            // A category load covers load2 with a white loading overlay. Product loads show the
            // overlay only for page 1, so load-more relies on the refresh footer instead.
            loadService = LoadSir.getDefault().register(load2)
            loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
        } else {
            if (page == 1) {
                loadService = LoadSir.getDefault().register(load2)
            }
        }
        // Any empty view left from an earlier response is hidden as soon as a new request starts.
        if (emptyLoadService != null) {
            emptyLoadService!!.showSuccess()
        }

    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        if (requestCode == 0 && loadService != null) {
            loadService!!.showSuccess()
        }
        // Stops here if refreshLayout is no longer available, before any call on it.
        if (refreshLayout == null) return
        if (requestCode == 1) {
            if (loadService != null) {
                loadService!!.showSuccess()
            }
            // The empty overlay is cleared only when products actually hold rows.
            if (emptyLoadService != null && products != null && products!!.size != 0) {
                emptyLoadService!!.showSuccess()
            }
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
        }
    }


    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // A failed product request steps back from the page it failed on, shows the empty view and
        // re-enables load-more so that page can be requested again.
        if (refreshLayout != null && requestCode == 1) {
            if (page > 1) page--
            if (loadService != null) {
                loadService!!.showSuccess()
            }
            if (emptyLoadService != null) {
                emptyLoadService!!.showSuccess()
            }
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            refreshLayout.setEnableLoadMore(true)
            if (emptyLoadService == null) {
                emptyLoadService = LoadSir.getDefault().register(load)
            }
            emptyLoadService!!.showCallback(EmptyCallback().javaClass)
            val emptyImg = emptyLoadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img)
            emptyImg.setImageResource(R.mipmap.image_mysp)
            val emptyTv = emptyLoadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv)
            emptyTv.text = "还没有商品哦"
        }

        // For error code 100000, a retry view replaces the content. Tapping its text retries
        // categories if none were ever selected, otherwise products from page 1.
        if (code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(load2)
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            (loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv)).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    loadService!!.showSuccess()
                    if (selectedCategoryId == -1) {
                        loadCategories()
                    } else {
                        page = 1
                        loadProducts()
                    }
                }
            })
        }
    }

    /**
     * Only delegates to the superclass; adapters and load services stay referenced in the fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
