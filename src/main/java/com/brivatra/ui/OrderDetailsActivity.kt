/*
 * Shows one order, loaded by id with request code 0 on every onResume, and drives its two action
 * buttons from orderStatus. showOrder fills the address, shop, totals and one inflated row per
 * item, and keeps the model in order so onClick can act on it. Clicks before the first load do
 * nothing. onSuccess treats request codes 1 and 2 as a finished cancellation and receipt
 * confirmation and reloads after each; paying goes through the helper built in onCreate, whose
 * callback also reloads. A LoadSir page over the view load ends request 0 with the order or a
 * retry page and the other requests with the content plus a toast for errors.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.LoadingCallback
import com.brivatra.entity.MyOrderModel
import com.brivatra.entity.OrderDetailsModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import java.util.Objects

/**
 * 订单详情
 *
 * Shows orderInfo for the "orderId" extra, with the same actions as the order list row for its
 * status. Each item of a paid order offers a refund (AfterSaleRefundActivity).
 */
@SuppressLint("Registered")
class OrderDetailsActivity(private val layoutId: Int = R.layout.activity_order_details) : BaseActivity(), View.OnClickListener {
    /**
     * Registered on the first request start and reused afterwards; null before that.
     */
    private var loadService: LoadService<*>? = null
    /**
     * The last loaded order; null until request 0 succeeds, which makes onClick ignore taps.
     */
    private var order: OrderDetailsModel? = null
    /**
     * Built in onCreate, so it exists before onResume calls into it.
     */
    private var orderPay: OrderPayHelper? = null

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stretches the top spacer to the status bar height so the title bar sits below it.
        val layoutParams = findViewById<View>(R.id.view_top).layoutParams
        layoutParams.height = getStatusBarHeight()
        findViewById<View>(R.id.view_top).layoutParams = layoutParams
        findViewById<View>(R.id.view_top).visibility = View.VISIBLE
        findViewById<TextView>(R.id.include_tv_title).text = "订单详情"
        // The lambda passed here reloads the order whenever the helper invokes it.
        orderPay = OrderPayHelper(activity, this, this) { loadOrder() }
        findViewById<LinearLayout>(R.id.ll_shop).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_btn1).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_btn2).setOnClickListener(this)
    }

    /**
     * Loads on every return, so a refund, review or payment made on another screen shows here.
     */
    override fun onResume() {
        super.onResume()
        loadOrder()
        orderPay!!.onResume()
    }

    private fun loadOrder() {
        // A missing extra gives id 0.
        HttpUtils.post(DataManager(activity).getOrderInfo(intent.getIntExtra("orderId", 0)), this, this, 0)
    }

    @SuppressLint("SetTextI18n")
    private fun showOrder(model: OrderDetailsModel) {
        order = model
        findViewById<TextView>(R.id.tv_name).text = model.shippingAddress?.receiverName
        findViewById<TextView>(R.id.tv_phone).text = model.shippingAddress?.receiverPhone
        // Null address parts become empty strings, so the line never shows the word null.
        findViewById<TextView>(R.id.tv_address).text = (model.shippingAddress?.provinceName ?: "") +
                (model.shippingAddress?.cityName ?: "") + (model.shippingAddress?.countryName ?: "") +
                (model.shippingAddress?.receiverAddress ?: "")
        findViewById<TextView>(R.id.tv_shop).text = model.shop?.shopName
        findViewById<TextView>(R.id.tv_total).text = "¥${model.totalRmbFee / 100}"
        // The 熊掌 total is divided by 100 and cut to a whole number, so 12345 shows 123熊掌.
        findViewById<TextView>(R.id.tv_xb).text = "${(model.totalXbFee / 100).toInt()}熊掌"
        findViewById<TextView>(R.id.tv_order_num).text = "订单编号：${model.orderNum}"
        findViewById<TextView>(R.id.tv_time).text = "下单时间：${model.createTime}"

        // The row and second button are reset to visible first, because an earlier load may have
        // hidden them and each status below hides only what it needs.
        findViewById<LinearLayout>(R.id.ll_btn).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_btn2).visibility = View.VISIBLE
        // A status not listed here leaves the status text and button labels as the layout or the
        // previous load set them.
        when (model.orderStatus) {
            "WAIT_PAY" -> {
                findViewById<TextView>(R.id.tv_status).text = "待付款"
                findViewById<TextView>(R.id.tv_btn1).text = "取消订单"
                findViewById<TextView>(R.id.tv_btn2).text = "去付款"
            }
            "WAIT_SEND_SHIP" -> {
                findViewById<TextView>(R.id.tv_status).text = "待发货"
                findViewById<TextView>(R.id.tv_btn1).text = "联系商家"
                findViewById<TextView>(R.id.tv_btn2).visibility = View.GONE
            }
            "WAIT_CONFIRM_SHIP" -> {
                findViewById<TextView>(R.id.tv_status).text = "待收货"
                findViewById<TextView>(R.id.tv_btn1).text = "查看物流"
                findViewById<TextView>(R.id.tv_btn2).text = "确认收货"
            }
            "WAIT_COMMENT" -> {
                findViewById<TextView>(R.id.tv_status).text = "待评价"
                findViewById<TextView>(R.id.tv_btn1).text = "查看物流"
                findViewById<TextView>(R.id.tv_btn2).text = "去评价"
            }
            "DONE" -> {
                findViewById<TextView>(R.id.tv_status).text = "已完成"
                findViewById<LinearLayout>(R.id.ll_btn).visibility = View.GONE
            }
            "CANCEL" -> {
                findViewById<TextView>(R.id.tv_status).text = "交易关闭"
                findViewById<LinearLayout>(R.id.ll_btn).visibility = View.GONE
            }
        }

        // Paid means any status except waiting for payment or cancelled, so DONE orders still
        // offer refunds.
        val paid = model.orderStatus != "WAIT_PAY" && model.orderStatus != "CANCEL"
        val llItems = findViewById<LinearLayout>(R.id.ll_items)
        // Rows are rebuilt from scratch because every resume reloads the order.
        llItems.removeAllViews()
        for (item in model.orderItems!!) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_order_details, null)
            // Only the first of the comma-separated image urls is shown.
            ImageLoader.loadImage(activity, item.productImg!!.split(",")[0], view.findViewById<ImageView>(R.id.item_img))
            // Price example for the rows below: unitPrice 2550 shows ¥25.5 for type 0 and 25熊掌 for
            // any other type.
            view.findViewById<TextView>(R.id.item_tv1).text = item.productName
            // Same price rule as the order list: type 0 in ¥, otherwise a whole count of 熊掌.
            view.findViewById<TextView>(R.id.item_tv2).text = if (item.type == 0) "¥${item.unitPrice / 100F}" else "${(item.unitPrice / 100F).toInt()}熊掌"
            view.findViewById<TextView>(R.id.item_tv3).text = "X${item.quantity}"
            val refund = view.findViewById<TextView>(R.id.item_refund)
            // The refund link is offered only on paid orders.
            refund.visibility = if (paid) View.VISIBLE else View.GONE
            // The listener captures this load's model and item; a reload rebuilds the row with a
            // fresh listener.
            refund.setOnClickListener {
                val bundle = Bundle()
                bundle.putSerializable("model", item)
                bundle.putString("shopName", model.shop?.shopName)
                // An order without a shop sends producerId 0.
                bundle.putInt("producerId", model.shop?.id ?: 0)
                // Goods not yet shipped can only be refunded, not returned.
                bundle.putInt("type", if (model.orderStatus == "WAIT_SEND_SHIP") 1 else 0)
                showActivity(activity, AfterSaleRefundActivity().javaClass, bundle)
            }
            llItems.addView(view)
        }
    }

    override fun onClick(v: View?) {
        // Taps before the first successful load are ignored.
        val model = order ?: return
        when (v!!.id) {
            R.id.ll_shop -> {
                val bundle = Bundle()
                bundle.putInt("producerId", model.shop?.id ?: 0)
                showActivity(activity, StoreDetailsActivity().javaClass, bundle)
            }
            // Each case matches the label showOrder put on tv_btn1 for that status.
            R.id.tv_btn1 -> when (model.orderStatus) {
                "WAIT_PAY" -> OrderPayHelper.confirmCancel(activity, this, this, order!!.id)
                "WAIT_SEND_SHIP" -> startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + model.shop!!.custoPhone)))
                "WAIT_CONFIRM_SHIP", "WAIT_COMMENT" -> {
                    // LogisticsDetailsActivity reads the order list's item type.
                    val items = ArrayList<MyOrderModel.RecordsBean.OrderItemsBean>()
                    // Only image, name and quantity are copied into the list-item type.
                    for (item in model.orderItems!!) {
                        val listItem = MyOrderModel.RecordsBean.OrderItemsBean()
                        listItem.productImg = item.productImg
                        listItem.productName = item.productName
                        listItem.quantity = item.quantity
                        items.add(listItem)
                    }
                    val bundle = Bundle()
                    bundle.putSerializable("model", items)
                    bundle.putString("logisticsNum", model.logisticsNum)
                    bundle.putInt("orderId", model.id)
                    showActivity(activity, LogisticsDetailsActivity().javaClass, bundle)
                }
            }
            R.id.tv_btn2 -> when (model.orderStatus) {
                "WAIT_PAY" -> {
                    // The first item's type decides the currency for the whole order, using the
                    // same hundredths rule as the totals.
                    val type = model.orderItems!![0].type
                    val payText = if (type == 0) "¥" + model.totalRmbFee / 100 else (model.totalXbFee / 100).toInt().toString() + "熊掌"
                    // The order id is passed to the helper as text.
                    orderPay!!.pay(model.id.toString(), type, payText)
                }
                "WAIT_CONFIRM_SHIP" -> OrderPayHelper.confirmReceipt(activity, this, this, order!!.id)
                "WAIT_COMMENT" -> {
                    // The order completes once each product is reviewed: the first not yet reviewed is next.
                    val item = model.orderItems!!.first { it.commentStatus == 0 }
                    // item is the first unreviewed product; first throws NoSuchElementException
                    // when no item has commentStatus 0.
                    val bundle = Bundle()
                    bundle.putInt("type", 0)
                    bundle.putString("img", item.productImg!!.split(",")[0])
                    bundle.putInt("orderId", model.id)
                    bundle.putInt("productId", item.productId)
                    showActivity(activity, ProductReviewActivity().javaClass, bundle)
                }
            }
        }
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        when (requestCode) {
            0 -> {
                // The loading page is cleared before the order is drawn.
                loadService?.showSuccess()
                // data must be a non-null OrderDetailsModel for this cast.
                showOrder(ob.data!! as OrderDetailsModel)
            }
            1 -> {
                ToastUtils.showToast("订单已取消")
                // The reload redraws the status and buttons for the changed order.
                loadOrder()
            }
            2 -> {
                ToastUtils.showToast("确认收货成功")
                loadOrder()
            }
        }
    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)
        if (loadService == null) {
            loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
        } else {
            // Later requests switch the existing page back to its loading callback.
            loadService!!.showCallback(LoadingCallback().javaClass)
        }
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)
        // The order itself is shown by onSuccess, or its retry page by onCodeError.
        if (requestCode != 0) {
            loadService?.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // A failed order load replaces the screen with a retry page; tapping custom_tv restores
        // the content and loads again.
        if (requestCode == 0) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                loadOrder()
            }
        } else {
            // Errors from the other requests only toast, leaving the shown order in place.
            ToastUtils.showToast(message)
        }
    }
}
