/*
 * Shows one after-sale refund record passed in the intent under "model", filling product, amount,
 * reason and ID views and choosing status labels and visibility from status, auditingStatus,
 * auditStatus and shopStatus. Tapping card2 posts a cancel-refund request through HttpUtils with
 * this activity as callback. onStartLoading and onStopLoading wrap R.id.load in a LoadSir view
 * while the request runs. Success toasts and finishes the top activity through AppManager, while a
 * code error only toasts the message. The record must be set in onCreate before any click handler
 * reads it.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.entity.AfterSaleOrderModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import java.util.Objects

/**
 * 退款详情，可取消退款申请
 */
@SuppressLint("Registered")
class RefundDetailsActivity constructor(private val layoutId: Int = R.layout.activity_refund_details) : BaseActivity(), View.OnClickListener {
    /**
     * Null until the first request starts, so onStopLoading checks it before use.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Assigned in onCreate from the intent extra. onClick and cancelRefund read it, so they rely
     * on onCreate having run.
     */
    private lateinit var record: AfterSaleOrderModel.RecordsBean

    override fun getLayoutId(): Int {
        return layoutId
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so the title sits below the status bar.
        val view_top: View = findViewById<View>(R.id.view_top)
        val layoutParams = view_top.layoutParams
        layoutParams.height = getStatusBarHeight()
        view_top.setLayoutParams(layoutParams)
        view_top.setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.include_tv_title).text = "退款详情"

        // The caller must put a RecordsBean under "model", otherwise this cast throws.
        record = intent.getSerializableExtra("model") as AfterSaleOrderModel.RecordsBean

        // Only the first entry of the comma-separated image list is loaded, so "a.jpg,b.jpg" loads
        // "a.jpg".
        ImageLoader.loadImage(activity, record.productImg!!.split(",")[0], findViewById<ImageView>(R.id.img))
        findViewById<TextView>(R.id.tv2).text = record.productName
        findViewById<TextView>(R.id.tv3).text = "X" + record.quantity
        // productType 0 shows amount divided by 100 after a currency sign. Other types show a
        // whole number with a unit suffix, so amount 1250 gives "12熊掌".
        if (record.productType == 0) {
            findViewById<TextView>(R.id.tv4).text = "¥" + record.amount/100
        } else {
            findViewById<TextView>(R.id.tv4).text = "${(record.amount/100).toInt()}熊掌"



        }

        findViewById<TextView>(R.id.tv5).text = record.refundReason

        findViewById<TextView>(R.id.tv6).text = record.applyTime
        findViewById<TextView>(R.id.tv7).text = record.orderRefundSn
        findViewById<TextView>(R.id.tv10).text = record.orderNum

        // This same both-zero condition is what later lets a tap on rl open product details.
        if (record.auditStatus == 0 && record.shopStatus == 0){
            findViewById<RelativeLayout>(R.id.rl_xj).visibility = View.GONE
        }

        // Status 0 splits on auditingStatus. Only auditingStatus 0 shows card1 and hides tv8, and
        // the other sub-states just relabel tv1 and tv8.
        if (record.status == 0) {
            if (record.auditingStatus == 0) {
                findViewById<TextView>(R.id.tv8).visibility = View.INVISIBLE
                findViewById<CardView>(R.id.card1).visibility=View.VISIBLE

            }else if(record.auditingStatus == 1){
                findViewById<TextView>(R.id.tv1).text="审核通过  未退款"

                findViewById<TextView>(R.id.tv8).text="商家同意退款，待退款"
            }else if(record.auditingStatus == 2){
                findViewById<TextView>(R.id.tv1).text="退款失败"

                findViewById<TextView>(R.id.tv8).text="商家拒绝退款，退款失败"
            }
        }
        else if (record.status == 1) {
            findViewById<TextView>(R.id.tv1).visibility=View.GONE
            findViewById<TextView>(R.id.tv8).visibility=View.INVISIBLE

            findViewById<LinearLayout>(R.id.ll).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tv9).text=record.auditingTime

        }else if (record.status == 2) {
            findViewById<TextView>(R.id.tv1).text="退款失败"
            findViewById<TextView>(R.id.tv8).text="商家拒绝退款，退款失败"

        }else if (record.status == 3 || record.status == 4) {
            findViewById<TextView>(R.id.tv1).text="退款关闭"

            findViewById<TextView>(R.id.tv8).text="您撤销了退款申请，退款已关闭"
        }

        // Both clickable views are routed through onClick below.
        findViewById<CardView>(R.id.card2).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl).setOnClickListener(this)
    }


    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.card2 -> {
               cancelRefund()
            }
            R.id.rl -> {
                //点击商品
                if (record.auditStatus == 0 && record.shopStatus == 0){
                    val bundle = Bundle()
                    bundle.putInt("type", record.type)
                    bundle.putInt("id", record.productId)
                    showActivity(activity, ProductDetailsActivity().javaClass, bundle)
                }
            }
        }
    }


    private fun cancelRefund() {
        val dataManager = DataManager(activity)
        // The request is tagged with code 0. The callbacks receive that code but do not branch on
        // it.
        HttpUtils.post(dataManager.getOrder_CanceRefund(record.id), this, this, 0)

    }

    /**
     * Any success response, whatever its code, shows the toast and finishes the top activity.
     */
    override fun onSuccess(ob: JsonResult<Objects>, code: Int) {
        super.onSuccess(ob, code)
        ToastUtils.showToast("取消退款申请成功")
        AppManager.getInstance().finishTop()
    }

    override fun onStartLoading(code: Int) {
        super.onStartLoading(code)
        // A new LoadService is registered on R.id.load each time a request starts.
        loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
    }

    override fun onStopLoading(code: Int) {
        super.onStopLoading(code)
        if (loadService != null) {
            loadService!!.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        super.onCodeError(message, code, requestCode)
        // The error message is only toasted, and the activity stays open so the user can retry.
        ToastUtils.showToast(message)
    }
}
