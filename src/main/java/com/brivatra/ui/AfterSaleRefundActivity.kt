/*
 * Shows a single order item that arrives as the "model" extra, along with the "shopName",
 * "producerId" and "type" extras. The item's image, name, price and quantity are filled into the
 * views. The user can open the store, open the product, or start a refund request of type 0
 * through rl1 or type 1 through rl2. Both refund paths forward the same item and extras to
 * RequestRefundActivity and then close this screen through AppManager.finishTop.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.entity.OrderDetailsModel
import com.brivatra.utils.ImageLoader

/**
 * 售后/退款
 */
@SuppressLint("Registered")
class AfterSaleRefundActivity constructor() : BaseActivity(), View.OnClickListener {

    /**
     * Stays null when no "model" extra was passed. onClick still forwards it to the refund screen
     * in that case.
     */
    private var orderItem: OrderDetailsModel.OrderItemsBean? = null

    // 布局id
    private var layoutId: Int = R.layout.activity_after_sale_refund

    constructor(id: Int) : this() {
        layoutId = id
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.include_tv_title).text = "售后退款"
        if (intent.getSerializableExtra("model") != null) {
            orderItem = intent.getSerializableExtra("model") as OrderDetailsModel.OrderItemsBean?
            findViewById<TextView>(R.id.tv1).text = intent.getStringExtra("shopName")

            // Only the first of the comma-separated image entries is shown. A null productImg
            // throws here.
            ImageLoader.loadImage(activity, (orderItem!!.productImg!!.split(",")[0]), findViewById<ImageView>(R.id.img))
            findViewById<TextView>(R.id.tv2).text = orderItem!!.productName
            // unitPrice is divided by 100 for display. Type 0 shows it with a ¥ prefix, and any
            // other type shows it truncated to an integer with a suffix.
            if (orderItem!!.type == 0) {
                findViewById<TextView>(R.id.tv3).text = "¥${orderItem!!.unitPrice / 100}"
            } else {
                findViewById<TextView>(R.id.tv3).text = "${(orderItem!!.unitPrice / 100).toInt()}熊掌"
            }
            findViewById<TextView>(R.id.tv4).text = "X${orderItem!!.quantity}"

            // rl is hidden only when both auditStatus and status are 0.
            if (orderItem!!.auditStatus == 0) {
                if (orderItem!!.status == 0) {
                    findViewById<RelativeLayout>(R.id.rl).visibility = View.GONE
                }
            }
        }
        // Type 1 hides the rl2 refund option. A missing extra defaults to 0 and keeps rl2 visible.
        if (intent.getIntExtra("type", 0) == 1) {
            findViewById<RelativeLayout>(R.id.rl2).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rl2).visibility = View.VISIBLE
        }

        findViewById<LinearLayout>(R.id.ll).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_sp).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl1).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl2).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.ll -> {
                val bundle = Bundle()
                bundle.putInt("producerId", intent.getIntExtra("producerId", 0))
                showActivity(activity, StoreDetailsActivity().javaClass, bundle)
            }
            R.id.ll_sp -> {
                // The safe call makes a null orderItem compare unequal, so nothing opens. It uses
                // the same condition that hides rl.
                if (orderItem?.auditStatus == 0) {
                    if (orderItem!!.status == 0) {
                        val bundle = Bundle()
                        bundle.putInt("type", orderItem!!.type)
                        bundle.putInt("id", orderItem!!.productId)
                        showActivity(activity, ProductDetailsActivity().javaClass, bundle)
                    }
                }
            }
            R.id.rl1 -> {
                val bundle = Bundle()
                bundle.putInt("type", 0)
                bundle.putSerializable("model", orderItem)
                // The producerId from this screen's intent is forwarded, defaulting to 0 when it
                // is absent.
                bundle.putInt("producerId", intent.getIntExtra("producerId", 0))
                bundle.putString("shopName", intent.getStringExtra("shopName"))
                showActivity(activity, RequestRefundActivity().javaClass, bundle)
                // This screen closes once RequestRefundActivity is started.
                AppManager.getInstance().finishTop()
            }
            R.id.rl2 -> {
                val bundle = Bundle()
                bundle.putInt("type", 1)
                bundle.putSerializable("model", orderItem)
                bundle.putInt("producerId", intent.getIntExtra("producerId", 0))
                bundle.putString("shopName", intent.getStringExtra("shopName"))
                // Differs from rl1 only in passing type 1, and it also closes this screen after
                // starting the request screen.
                showActivity(activity, RequestRefundActivity().javaClass, bundle)
                AppManager.getInstance().finishTop()
            }
        }
    }
}
