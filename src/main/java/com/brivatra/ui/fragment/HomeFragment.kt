/*
 * Builds a home screen by chaining four POST requests through HttpUtils, with this fragment
 * receiving every result in onSuccess keyed by a request type. The banner result triggers the
 * messages request, the messages result triggers categories, and the categories result resets page
 * and triggers goods, so each pull-to-refresh or retry reruns the whole chain from the banner. The
 * fields page, products, storeAdapter, showLoading and loadService carry state across these
 * callbacks. Load-more only bumps page and requests goods again. An error replaces the content
 * with a retry screen that restarts from the banner.
 */
package com.brivatra.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivatra.R
import com.brivatra.adapter.BannerAdapter
import com.brivatra.adapter.ImageViewPagerAdapter
import com.brivatra.adapter.StoreDetailsAdapter
import com.brivatra.base.BaseFragment
import com.brivatra.callback.CustomCallback
import com.brivatra.entity.BannerModel
import com.brivatra.entity.CategoryDtoModel
import com.brivatra.entity.MessageListModel
import com.brivatra.entity.ProductListModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.LoginActivity
import com.brivatra.ui.MessageListActivity
import com.brivatra.ui.ProductDetailsActivity
import com.brivatra.ui.ProductListActivity
import com.brivatra.ui.RegionalFeaturesActivity
import com.brivatra.ui.SearchForActivity
import com.brivatra.ui.WebViewActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.PrefKeys
import com.brivatra.view.VerticalTextview
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.hintview.ColorPointHintView
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout

import java.util.Objects

/**
 * Suppresses Android lint's check on fragment constructors, since this fragment declares its own
 * constructor taking a layout id.
 */
@SuppressLint("ValidFragment")
class HomeFragment : BaseFragment, View.OnClickListener {
    /**
     * Created on the first non-empty goods page and kept afterwards; later pages only call
     * notifyDataSetChanged on it.
     */
    private var storeAdapter : StoreDetailsAdapter? = null
    /**
     * Reused across message responses: cleared and refilled with record titles before it is handed
     * to the vertical ticker.
     */
    private var titleList : ArrayList<String>? =null
    /**
     * Stays null until the first banner load with showLoading set, or the first error; it wraps
     * the view R.id.load.
     */
    private var loadService : LoadService<*>? = null
    /**
     * Goods shown in the grid, accumulated across pages; page 1 clears it, later pages append to
     * it, and item clicks index into it.
     */
    private var products: ArrayList<ProductListModel.RecordsBean>? = null
    /**
     * One-based goods page number; load-more increments it and every categories response sets it
     * back to 1.
     */
    private var page = 1
    /**
     * True until a goods page arrives, and set true again by any error, so the full-screen loader
     * shows only on the first load and on loads after an error.
     */
    private var showLoading = true
    private val layoutId: Int
    override fun getLayoutId() = layoutId

    /**
     * The layout id defaults to fragment_home, and getLayoutId returns it to the base class.
     */
    constructor(viewId: Int = R.layout.fragment_home) {
        layoutId = viewId
    }

    /**
     * Configures the ticker, grid, search card, banner pager and refresh layout, then starts the
     * request chain with loadBanner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ticker uses 14f text in textColor0, holds each title for 2000 ms and animates
        // changes over 300 ms.
        requireView().findViewById<VerticalTextview>(R.id.tv_message).setTextStyle(14f, 0, getAttachedActivity()!!.resources.getColor(R.color.textColor0))
        requireView().findViewById<VerticalTextview>(R.id.tv_message).setTextStillTime(2000)
        requireView().findViewById<VerticalTextview>(R.id.tv_message).setAnimTime(300)

        // Two-column vertical staggered grid; nested scrolling and touch focus are switched off on
        // it.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).isNestedScrollingEnabled = false
        requireView(). findViewById<RecyclerView>(R.id.recycler).isFocusableInTouchMode = false

        requireView().findViewById<CardView>(R.id.card).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_message_list).setOnClickListener(this)

        (requireView().findViewById<RollPagerView>(R.id.rollpager)).setPlayDelay(3000)
        (requireView().findViewById<RollPagerView>(R.id.rollpager)).setAnimationDurtion(500)
        (requireView().findViewById<RollPagerView>(R.id.rollpager)).setHintView(ColorPointHintView(getAttachedActivity(),resources.getColor(R.color.textColor3), resources.getColor(R.color.colorWhite)))

        // Refresh stops the ticker and restarts the whole chain from the banner. Load-more only
        // fetches the next goods page.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                requireView().findViewById<VerticalTextview>(R.id.tv_message).stopAutoScroll()
                loadBanner()
            }

            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // page is incremented before loadGoods reads it, so the request asks for the next
                // page; for example page 1 becomes 2.
                page++
                loadGoods()
            }
        })

        // Pull-to-refresh stays off until the first goods response turns it on.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        loadBanner()
    }

    /**
     * The search card always opens the search screen. The message-list link checks the stored
     * logged-in flag and opens the login screen when it is false or missing.
     */
    override fun onClick(view: View?) {
        when(view!!.id){
            R.id.card->{
                showActivity(getAttachedActivity(),SearchForActivity().javaClass)
            }
            R.id.tv_message_list->{
                if(AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)){
                    showActivity(getAttachedActivity(),MessageListActivity().javaClass)
                }else{
                    showActivity(getAttachedActivity(),LoginActivity().javaClass)
                }

            }
        }
    }

    private fun loadBanner(){
        // Request type 0; its result arrives in the type 0 branch of onSuccess.
        HttpUtils.post(DataManager(getAttachedActivity()!!.applicationContext).getGetBanner_List(), this, this, 0)
    }

    private fun loadMessages(){
        HttpUtils.post(DataManager(getAttachedActivity()!!.applicationContext).getMsg_List(10, 0),this,this,1)
    }

    private fun loadCategories(){
        HttpUtils.post(DataManager(getAttachedActivity()!!.applicationContext).getGetCategoryWallet(), this, this, 2)
    }

    private fun loadGoods(){
        // Requests 20 goods for the current page as type 3; the 20 here matches the page-size
        // checks in the type 3 branch.
        HttpUtils.post(DataManager(getAttachedActivity()!!.applicationContext).getGoods_List(20, page,0), this, this, 3)
    }

    /**
     * Category page views handed to the ViewPager; cleared and rebuilt on every categories
     * response.
     */
    private var pages: ArrayList<View> = ArrayList()
    // type tells which request answered: 0 banner, 1 messages, 2 categories, 3 goods
    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super.onSuccess(ob, type)
        // Replaces the banner adapter with the new list, stops the ticker so it can be restarted
        // with fresh titles, then requests messages.
        if (type == 0){
            (requireView().findViewById<RollPagerView>(R.id.rollpager)).setAdapter(BannerAdapter(getAttachedActivity()!!,requireView().findViewById<RollPagerView>(R.id.rollpager),ob.data as ArrayList<BannerModel>,type))
            requireView().findViewById<VerticalTextview>(R.id.tv_message).stopAutoScroll()
            loadMessages()
        }else if (type == 1){
            if(titleList==null)
                titleList=ArrayList()

            titleList!!.clear()
            // The message card is shown only when records is non-null and non-empty, otherwise
            // hidden; categories are requested in both cases.
            if ((ob.data as MessageListModel).records!=null&&!(ob.data as MessageListModel).records!!.isEmpty()){
                requireView().findViewById<CardView>(R.id.card_message).visibility=View.VISIBLE
                for (index in (ob.data as MessageListModel).records!!.indices) {
                    titleList!!.add((ob.data as MessageListModel).records!![index].title!!)
                }
                requireView().findViewById<VerticalTextview>(R.id.tv_message).setTextList(titleList!!)
                requireView().findViewById<VerticalTextview>(R.id.tv_message).startAutoScroll()
                // A click wraps the tapped record's content in a viewport meta tag and a styled
                // paragraph and opens it in the web view screen under the keys title and html.
                requireView().findViewById<VerticalTextview>(R.id.tv_message).setOnItemClickListener { position ->
                    val bundle = Bundle()
                    bundle.putString("title", (ob.data as MessageListModel).records!![position].title)
                    bundle.putString("html", "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no\" /><p style=\"font-size: 14px; text-indent: 1em; padding: 5px;width:100%;\">"+(ob.data as MessageListModel).records!![position].content+"</p >")
                    showActivityWithExtras(getAttachedActivity(), WebViewActivity().javaClass, bundle)
                }
            }else
                requireView().findViewById<CardView>(R.id.card_message).visibility=View.GONE

            loadCategories()
        }else if (type == 2){
            // The page indicator ll_view is shown only when there are more than ten categories,
            // which is also when a second page exists.
            if(((ob.data as java.util.ArrayList<*>).size)>10){
                requireView().findViewById<LinearLayout>(R.id.ll_view).visibility = View.VISIBLE
            }
            else
                requireView().findViewById<LinearLayout>(R.id.ll_view).visibility = View.GONE

            pages.clear()

            // One page holds ten categories, so there are at most two pages; with 14 categories
            // pageCount is 2, and with 23 only the first 20 get a slot.
            val pageCount = if (((ob.data as java.util.ArrayList<*>).size) > 10) 2 else 1
            // each page shows ten categories: the first five in ll_left, the next five in ll_right
            for (index in 0 until pageCount) {
                val view = LayoutInflater.from(getAttachedActivity()).inflate(R.layout.item_home01,null)
                val left_linearLayout = view.findViewById<LinearLayout>(R.id.ll_left)
                val right_linearLayout = view.findViewById<LinearLayout>(R.id.ll_right)
                for (left_index in 0 until left_linearLayout.childCount){
                    // Left slot left_index on page index shows category index*10+left_index; for
                    // example page 1, slot 3 shows category 13.
                    val num = index*10+left_index
                    if(num < (ob.data as java.util.ArrayList<*>).size){
                        left_linearLayout.getChildAt(left_index).visibility = View.VISIBLE
                        ImageLoader.loadImage(getAttachedActivity()!!,(ob.data as java.util.ArrayList<CategoryDtoModel>)[num].iconUrl!!,(left_linearLayout.getChildAt(left_index) as LinearLayout).getChildAt(0) as ImageView)
                        val nameView = (left_linearLayout.getChildAt(left_index) as LinearLayout).getChildAt(1) as TextView
                        nameView.text = (ob.data as java.util.ArrayList<CategoryDtoModel>)[num].name
                        left_linearLayout.getChildAt(left_index).setOnClickListener(object :View.OnClickListener{
                            override fun onClick(view: View?) {
                                // The click handler recomputes the same index. A fixed category
                                // name opens the regional features screen instead of the product
                                // list.
                                if((ob.data as java.util.ArrayList<CategoryDtoModel>)[left_index+index*10].name == "\u5730\u57df\u7279\u8272"){
                                    showActivity(getAttachedActivity(),RegionalFeaturesActivity().javaClass)
                                }else {
                                    val bundle = Bundle()
                                    bundle.putInt(
                                        "parentId",
                                        (ob.data as java.util.ArrayList<CategoryDtoModel>)[left_index + index * 10].id
                                    )
                                    bundle.putString(
                                        "name",
                                        (ob.data as java.util.ArrayList<CategoryDtoModel>)[left_index + index * 10].name
                                    )
                                    // Three fixed category names map to list type 0, 1 or 2; any
                                    // other left-slot category gets type 3.
                                    if ((ob.data as java.util.ArrayList<CategoryDtoModel>)[left_index + index * 10].name == "\u718a\u638c\u5151\u6362") bundle.putInt(
                                        "type",
                                        0
                                    )
                                    else if ((ob.data as java.util.ArrayList<CategoryDtoModel>)[left_index + index * 10].name == "\u6eaf\u6e90\u4ea7\u54c1") bundle.putInt(
                                        "type",
                                        1
                                    )
                                    else if ((ob.data as java.util.ArrayList<CategoryDtoModel>)[left_index + index * 10].name == "\u9ad8\u4f63\u91d1\u533a") bundle.putInt(
                                        "type",
                                        2
                                    )
                                    else bundle.putInt("type", 3)
                                    showActivityWithExtras(
                                        getAttachedActivity(),
                                        ProductListActivity().javaClass,
                                        bundle
                                    )
                                }
                            }

                        })
                    }
                    else{
                        // Slots past the end of the list are hidden, so a page with 14 categories
                        // hides left slots for 15 onward and every right slot on the second page.
                        left_linearLayout.getChildAt(left_index).visibility = View.GONE
                    }
                }
                for (right_index in 0 until right_linearLayout.childCount){
                    // Right slots are offset by five; with 14 categories, page 1 right slot 0 asks
                    // for category 15 and is hidden.
                    val num = index*10+right_index+5
                    if(num < (ob.data as java.util.ArrayList<*>).size){
                        right_linearLayout.getChildAt(right_index).visibility = View.VISIBLE
                        ImageLoader.loadImage(getAttachedActivity()!!,(ob.data as java.util.ArrayList<CategoryDtoModel>)[num].iconUrl!!,(right_linearLayout.getChildAt(right_index) as LinearLayout).getChildAt(0) as ImageView)
                        val nameView = (right_linearLayout.getChildAt(right_index) as LinearLayout).getChildAt(1) as TextView
                        nameView.text = (ob.data as java.util.ArrayList<CategoryDtoModel>)[num].name
                        // Right-slot clicks always pass type 3 and do no name check.
                        right_linearLayout.getChildAt(right_index).setOnClickListener(object :View.OnClickListener{
                            override fun onClick(view: View?) {
                                val bundle = Bundle()
                                bundle.putInt("parentId", (ob.data as java.util.ArrayList<CategoryDtoModel>)[right_index+index*10+5].id)
                                bundle.putInt("type", 3)
                                bundle.putString("name", (ob.data as java.util.ArrayList<CategoryDtoModel>)[right_index+index*10+5].name)
                                showActivityWithExtras(getAttachedActivity(),ProductListActivity().javaClass,bundle)
                            }

                        })
                    }
                    else{
                        right_linearLayout.getChildAt(right_index).visibility = View.GONE
                    }
                }
                pages.add(view)
            }
            val adapter = ImageViewPagerAdapter(pages)
            requireView().findViewById<ViewPager>(R.id.vPager).adapter=adapter
            requireView().findViewById<ViewPager>(R.id.vPager).setOnPageChangeListener(object :ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // The indicator uses two children. Odd positions give child 1 textColor10 and
                // child 0 textColor1; even positions swap the colours.
                override fun onPageSelected(position: Int) {
                    if(position%2==1){
                        requireView().findViewById<LinearLayout>(R.id.ll_view).getChildAt(1).setBackgroundResource(R.color.textColor10)
                        requireView().findViewById<LinearLayout>(R.id.ll_view).getChildAt(0).setBackgroundResource(R.color.textColor1)
                    }else{
                        requireView().findViewById<LinearLayout>(R.id.ll_view).getChildAt(1).setBackgroundResource(R.color.textColor1)
                        requireView().findViewById<LinearLayout>(R.id.ll_view).getChildAt(0).setBackgroundResource(R.color.textColor10)
                    }
                }

            })
            // The pager goes back to its first page, and page is reset to 1 so the goods list
            // reloads from the start.
            requireView().findViewById<ViewPager>(R.id.vPager).currentItem=0
            page = 1
            loadGoods()
        }else if (type == 3){
            // Load-more is turned off when the total divides evenly into pages of 20 and this is
            // the last one; for example total 40 on page 2.
            if ((ob.data as ProductListModel).total % 20 == 0&&(ob.data as ProductListModel).total/20==page)
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            else
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            // A short page also ends loading even when the first check did not; for example total
            // 45 gives 5 records on page 3.
            if ((ob.data as ProductListModel).records!!.size<20)
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
            // Later banner requests in this view, such as pull-to-refresh, no longer show the
            // full-screen loader.
            showLoading = false
            if (products == null)
                products = ArrayList()
            // Page 1 replaces the list instead of appending to it. An empty first page returns
            // before the adapter is created, after telling an existing one that its rows are gone.
            if(page==1) {
                products!!.clear()
                if ((ob.data as ProductListModel).records!!.isEmpty()) {
                    storeAdapter?.notifyDataSetChanged()
                    return
                }
            }

            if ((ob.data as ProductListModel).records!!.size!=0) {
                products!!.addAll((ob.data as ProductListModel).records!!)
            }
            // On the first non-empty page the adapter is built over products and attached; a click
            // passes that product's id and type 0 to the details screen.
            if(storeAdapter==null) {
                storeAdapter = StoreDetailsAdapter(getAttachedActivity()!!.applicationContext, products!!)
                requireView(). findViewById<RecyclerView>(R.id.recycler).adapter = storeAdapter
                storeAdapter!!.setOnItemClickListener(object : StoreDetailsAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val bundle = Bundle()
                        bundle.putInt("id",products!![position].id)
                        bundle.putInt("type",0)
                        showActivityWithExtras(getAttachedActivity(), ProductDetailsActivity().javaClass,bundle)
                    }
                })
            }else
                storeAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Only the banner request shows the full-screen loader, and only while showLoading is true;
     * each such call registers a new LoadService on R.id.load and whitens its background.
     */
    override fun onStartLoading(type: Int) {
        super.onStartLoading(type)
        if(type==0&&showLoading)
        {
            loadService  = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.load))
            loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl).setBackgroundResource(R.color.colorWhite)
        }
    }

    /**
     * Only the goods request, the last in the chain, clears the loader and stops the refresh and
     * load-more indicators.
     */
    override fun onStopLoading(type: Int) {
        super.onStopLoading(type)
        if (type==3) {
            if (loadService != null)
                loadService!!.showSuccess()

        }
        // view is checked first because the view may already be gone when the response ends.
        if (view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null&&type==3) {
            if (loadService != null&&products!=null&&products!!.size!=0)
                loadService!!.showSuccess()
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
    }

    /**
     * Runs for a failure of any request type: it stops the indicators, re-arms showLoading and
     * shows the custom error layout.
     */
    override fun onCodeError(message: String, code: Int, type: Int) {
        super.onCodeError(message, code, type)
        if (view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!=null) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
        showLoading = true
        if(loadService==null)
            loadService  = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.load))
        loadService!!.showCallback(CustomCallback().javaClass)
        // Retry clears the error layout and restarts the whole chain from the banner, which in
        // turn resets page to 1 once categories arrive.
        loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadService!!.showSuccess()
                loadBanner()
            }
        })
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
