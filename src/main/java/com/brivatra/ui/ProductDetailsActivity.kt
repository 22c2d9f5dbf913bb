package com.brivatra.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.ImageViewPagerAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.LoadingCallback
import com.brivatra.entity.ProductListModel
import com.brivatra.entity.ShippingAddressModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_product_details.*
import java.util.Objects

/**
 * 商品详情
 *
 * Extras: "id" the product id, "type" 0 for a ¥ product, any other value for a 熊掌 product.
 * Request codes: 0 details, 1 collect, 2 un-collect, 3 join cart, 4 default address (and the address
 * picked when there is none), 5 create order;
 * OrderPayHelper answers the payment requests itself.
 */
@SuppressLint("Registered")
class ProductDetailsActivity(private val layoutId: Int = R.layout.activity_product_details) : BaseActivity(), View.OnClickListener {
    private var loadService: LoadService<*>? = null
    private var product: ProductListModel.RecordsBean? = null
    private var orderPay: OrderPayHelper? = null

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        include_tv_title.text = "商品详情"
        ll_shop.setOnClickListener(this)
        tv_evaluation.setOnClickListener(this)
        tv_collect.setOnClickListener(this)
        tv_cart.setOnClickListener(this)
        tv_buy.setOnClickListener(this)
        orderPay = OrderPayHelper(activity, this, this)
        loadDetails()
    }

    override fun onResume() {
        super.onResume()
        orderPay?.onResume()
    }

    private fun loadDetails() {
        HttpUtils.post(DataManager(activity).getGoods_InfoById(intent.getIntExtra("id", 0)), this, this, 0)
    }

    override fun onClick(v: View?) {
        // Every action needs the details, so taps before they arrive are ignored.
        if (product == null) return
        when (v!!.id) {
            R.id.ll_shop -> {
                val bundle = Bundle()
                bundle.putInt("producerId", product!!.shop!!.id)
                showActivity(activity, StoreDetailsActivity().javaClass, bundle)
            }
            R.id.tv_evaluation -> {
                // AllEvaluationActivity reads "type" as the review filter, starting on all reviews.
                val bundle = Bundle()
                bundle.putString("type", "ALL")
                bundle.putInt("productId", product!!.id)
                showActivity(activity, AllEvaluationActivity().javaClass, bundle)
            }
            R.id.tv_collect -> {
                // collectStatus "1" means not collected yet; any other value is the collect id.
                if (!AppPreferences.getBoolean(PrefKeys.loggedInKey(), false)) {
                    showActivity(activity, LoginActivity().javaClass)
                } else if (product!!.collectStatus == "1") {
                    HttpUtils.post(DataManager(activity).getGoods_Collect(product!!.id.toString()), this, this, 1)
                } else {
                    HttpUtils.post(DataManager(activity).getGoods_DelCollect(product!!.collectStatus!!.toInt()), this, this, 2)
                }
            }
            R.id.tv_cart -> {
                if (AppPreferences.getBoolean(PrefKeys.loggedInKey(), false)) {
                    HttpUtils.post(DataManager(activity).getGoods_JoinCart(product!!.id, 1), this, this, 3)
                } else {
                    showActivity(activity, LoginActivity().javaClass)
                }
            }
            R.id.tv_buy -> buyNow()
        }
    }

    /**
     * 立即购买: gets the default address, creates an order for one piece of this product and pays
     * it with OrderPayHelper.
     */
    fun buyNow() {
        if (AppPreferences.getBoolean(PrefKeys.loggedInKey(), false)) {
            HttpUtils.post(DataManager(activity).getGetUser_DefaultAddress(), this, this, 4)
        } else {
            showActivity(activity, LoginActivity().javaClass)
        }
    }

    private fun createOrder(address: ShippingAddressModel.RecordsBean) {
        val goods = "[{\"productId\":${product!!.id},\"quantity\":1}]"
        HttpUtils.post(DataManager(activity).getOrder_CreateOrder(address.id, goods, 0), this, this, 5)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4 && resultCode == 10001) {
            createOrder(data!!.getSerializableExtra("address") as ShippingAddressModel.RecordsBean)
        }
    }

    /**
     * Shows the images, name, price and shop, and the collect state.
     */
    private fun showDetails() {
        val views = ArrayList<View>()
        product!!.showPicUrls!!.split(",").forEach {
            val imageView = ImageView(activity)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageLoader.loadImage(activity, it, imageView)
            views.add(imageView)
        }
        vPager.adapter = ImageViewPagerAdapter(views)
        tv_name.text = product!!.name
        // Same price rule as the product lists: type 0 in ¥, otherwise a whole count of 熊掌.
        if (intent.getIntExtra("type", 0) == 0) {
            tv_price.text = "¥" + (product!!.unitPrice / 100)
        } else {
            tv_price.text = "${(product!!.unitPrice / 100).toInt()}熊掌"
        }
        tv_shop.text = product!!.shop!!.shopName
        tv_collect.text = if (product!!.collectStatus == "1") "收藏" else "已收藏"
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        when (requestCode) {
            0 -> {
                product = ob.data as ProductListModel.RecordsBean
                showDetails()
            }
            // Collecting and un-collecting change collectStatus on the server, so the details are
            // read again to learn the new state.
            1 -> {
                ToastUtils.showToast("收藏成功")
                loadDetails()
            }
            2 -> {
                ToastUtils.showToast("已取消收藏")
                loadDetails()
            }
            3 -> {
                ToastUtils.showToast("加入购物车成功")
                // The cart tab reloads on its next resume when this flag is set.
                AppPreferences.putBoolean(PrefKeys.reloadCart, true)
            }
            4 -> {
                if (ob.data == null) {
                    // No address yet: the list opened for picking returns the one the user adds and taps.
                    ToastUtils.showToast("请先添加收货地址")
                    startActivityForResult(Intent(activity, ShippingAddressActivity().javaClass).putExtra("type", 1), 4)
                    return
                }
                createOrder(ob.data as ShippingAddressModel.RecordsBean)
            }
            5 -> orderPay!!.pay(ob.data as String, product!!.type, tv_price.text.toString())
        }
    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        // Registered once; LoadSir shows its default loading page on registration.
        if (loadService == null) loadService = LoadSir.getDefault().register(load)
        else loadService!!.showCallback(LoadingCallback().javaClass)
        loadService!!.loadLayout.findViewById<View>(R.id.load_rl).setBackgroundResource(R.color.colorWhite)
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        if (loadService != null) loadService!!.showSuccess()
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // Without details there is nothing to show, so a failed detail request offers a retry.
        if (requestCode == 0) {
            if (loadService == null) loadService = LoadSir.getDefault().register(load)
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                loadDetails()
            }
        } else {
            ToastUtils.showToast(message)
        }
    }
}
