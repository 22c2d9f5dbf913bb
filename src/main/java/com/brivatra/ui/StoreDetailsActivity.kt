/*
 * Shows one shop's header (logo, name and phone) above a paged two-column grid of its products,
 * and offers a dialog for calling the shop. onCreate requests the shop info with tag 0. When that
 * succeeds, the header is filled and autoRefresh fires onRefresh, which asks for product page 1
 * with tag 1. onLoadMore asks for the following pages. HttpUtils reports back through
 * onStartLoading, onSuccess, onStopLoading and onCodeError, passing the tag as requestCode. Each
 * page is added to productList, the same list instance the adapter displays.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.brivatra.R
import com.brivatra.adapter.StoreDetailsAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.app.AppManager
import com.brivatra.entity.ProductListModel
import com.brivatra.entity.StoreDetailsModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.StatusBarHelper
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.Objects

/**
 * The shop id comes from the int extra "producerId". Both requests fall back to 0 when the extra
 * is absent.
 */
@SuppressLint("Registered")
class StoreDetailsActivity(private val layoutId: Int = R.layout.activity_store_details) : BaseActivity(), View.OnClickListener {

    /**
     * Created lazily over R.id.load, and only when the first product page comes back empty. It
     * then shows the empty state until products arrive.
     */
    private var contentLoadService: LoadService<*>? = null
    /**
     * Covers the header area (R.id.load2) while shop info loads. onCodeError may also register it
     * to show the retry view.
     */
    private var topLoadService: LoadService<*>? = null
    private var adapter: StoreDetailsAdapter? = null
    /**
     * The adapter is built with this exact instance, and pages are cleared and appended in place.
     * Replacing the list after the adapter exists would detach it from the grid.
     */
    private var productList: ArrayList<ProductListModel.RecordsBean>? = null
    /**
     * One-based page number. It is set before each product request, and onSuccess reads it again
     * to choose between clearing the list and appending to it.
     */
    private var pageIndex = 1
    /**
     * Stays empty until shop info succeeds, so opening the call dialog earlier shows no number.
     */
    private var shopPhone = ""


    override fun getLayoutId(): Int {
        return layoutId
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSystemBar(R.color.colorTransparent)
        StatusBarHelper().setStatusBarDark(activity)


        //view_top
        val view = findViewById<View>(R.id.view_top)
        // Sizes the top spacer to the status bar height, so content under the transparent status
        // bar is not covered.
        val params = view.layoutParams
        params.height = getStatusBarHeight()
        findViewById<View>(R.id.view_top).layoutParams = params
        findViewById<View>(R.id.view_top).visibility = View.VISIBLE


        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_right).setOnClickListener(this)

        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager

        //请求商家信息
        requestShopInfo()

        //fresh
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // A pull-to-refresh restarts at page 1, which makes onSuccess clear the list
                // before adding the new records.
                pageIndex = 1
                requestProductList()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page number is advanced before the request, so onSuccess compares the new
                // page against the total.
                pageIndex++
                requestProductList()
            }
        })
    }

    /**
     * 请求商家信息
     */
    private fun requestShopInfo() {
        val call = DataManager(activity)
            .getGoods_ShopInfo(intent.getIntExtra("producerId", 0))
        // Tag 0 sends the reply to the shop-info branch of onSuccess and to the header loading
        // view.
        HttpUtils.post(call, this, this, 0)
    }

    /**
     * 请求商家商品
     */
    private fun requestProductList() {
        val call = DataManager(activity)
            .getGoods_ListDP(20, pageIndex, intent.getIntExtra("producerId", 0))
        // Page size 20 must match the 20 used in onSuccess to work out whether more pages exist.
        HttpUtils.post(call, this, this, 1)
    }

    /**
     * The tag passed to HttpUtils.post comes back as requestCode: 0 means shop info and 1 means a product
     * page.
     */
    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        if (requestCode == 0) {
            ImageLoader.loadCroppedImageWithPlaceholder(activity, (ob.data!! as StoreDetailsModel).shopLogoUrl!!, findViewById<ImageView>(R.id.img2))
            findViewById<TextView>(R.id.tv).text = (ob.data!! as StoreDetailsModel).shopName
            shopPhone = (ob.data!! as StoreDetailsModel).custoPhone!!
            // Triggers onRefresh, so the product list is first requested only after shop info has
            // arrived.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()

        } else if (requestCode == 1) {
            //判断是否能加载更多
            if ((ob.data!! as ProductListModel).total % 20 == 0) {
                if ((ob.data!! as ProductListModel).total / 20 == pageIndex) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
                }
            } else {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            }
            //页面逻辑判断
            if ((ob.data!! as ProductListModel).records!!.size < 20) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            }
            if (productList == null) {
                productList = ArrayList<ProductListModel.RecordsBean>()
            }
            if (pageIndex == 1) {
                productList!!.clear()
                // An empty first page shows the empty state and returns before any adapter is
                // created. If an adapter already exists, it is notified so the grid shows the
                // cleared list.
                if ((ob.data!! as ProductListModel).records!!.isEmpty()) {
                    if (contentLoadService == null) {
                        contentLoadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
                    }
                    contentLoadService!!.showCallback(EmptyCallback().javaClass)
                    contentLoadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mysp)
                    contentLoadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "还没有商品哦"
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                    }
                    return
                }
            }
            if ((ob.data!! as ProductListModel).records!!.size != 0) {
                productList!!.addAll((ob.data!! as ProductListModel).records!!)
            }
            // The adapter is built on the first non-empty response. Later pages only notify it,
            // because it holds the same list.
            if (adapter == null) {
                adapter = StoreDetailsAdapter(activity, productList!!)
                findViewById<RecyclerView>(R.id.recycler).adapter = adapter
                adapter!!.setOnItemClickListener(object : StoreDetailsAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        val bundle = Bundle()
                        // Reads productList when the item is clicked, so the position refers to
                        // the current contents of the list.
                        bundle.putInt("id", productList!![position].id)
                        bundle.putInt("type", productList!![position].type)
                        showActivity(activity, ProductDetailsActivity().javaClass, bundle)
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }


    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        if (requestCode == 0) {
            // Registered again each time shop info starts loading, with a white background over
            // the header area.
            topLoadService = LoadSir.getDefault().register(findViewById<View>(R.id.load2))
            topLoadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
        }
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        if (requestCode == 0) {
            if (topLoadService != null) {
                topLoadService!!.showSuccess()
            }
        }
        // For product requests, the refresh and load-more indicators are stopped whatever the
        // outcome. The empty state is hidden only once the list holds items.
        if (findViewById<View>(R.id.refreshLayout) != null && requestCode == 1) {
            if (contentLoadService != null && productList != null) {
                if (productList!!.size != 0) {
                    contentLoadService!!.showSuccess()
                }
            }
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // Only these two codes show the retry view. Any other error is handled by the base class
        // alone.
        if (code == 100000 || code == 99990000) {
            if (topLoadService == null) {
                topLoadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
            }
            topLoadService!!.showCallback(CustomCallback().javaClass)
            topLoadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Retry hides the error view and requests shop info again. On success, that
                    // starts the product load again through autoRefresh.
                    topLoadService!!.showSuccess()
                    requestShopInfo()
                }
            })
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.img_back -> {
                AppManager.getInstance().finishTop()
            }
            R.id.img_right -> {
                showCallPopup()
            }
        }
    }


    @SuppressLint("CheckResult")
    private fun showCallPopup() {
        // A centered dialog, full width and wrap-content height, that closes when the user touches
        // outside it.
        val dialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_store_details)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        dialog.show()

        // Shows the phone number taken from the shop info.
        dialog.findView<TextView>(R.id.pop_tv)!!.text = shopPhone
        dialog.findView<CardView>(R.id.pop_card)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val rxPermissions = com.tbruyelle.rxpermissions2.RxPermissions(activity)
                // The call permission is asked for each time the card is tapped. onNext receives
                // whether it was granted.
                rxPermissions.request("android.permission.CALL_PHONE")
                        .subscribe(object : Observer<Boolean> {
                            override fun onSubscribe(d: Disposable) {

                            }

                            override fun onNext(granted: Boolean) {
                                if (granted) {
                                    // Dials the number read back from the dialog's text, which is
                                    // shopPhone, then closes the dialog.
                                    MoneyFormatter.callPhone(activity, dialog.findView<TextView>(R.id.pop_tv)!!.text.toString())
                                    dialog.dismissSafely()
                                } else {
                                    // On denial, a long toast tells the user how to enable the
                                    // call permission in the app settings.
                                    Toast.makeText(activity, "您已禁止优选集获取拨打电话的权限,您可以在应用设置-权限设置重新打开", Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onComplete() {

                            }

                            override fun onError(e: Throwable) {

                            }
                        })
            }
        })
    }

}
