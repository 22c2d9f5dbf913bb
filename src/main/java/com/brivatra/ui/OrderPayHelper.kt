package com.brivatra.ui

import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.brivatra.R
import com.brivatra.app.BaseApp
import com.brivatra.base.RequestCallback
import com.brivatra.entity.WeiXinModel
import com.brivatra.http.DataManager
import com.brivatra.http.DisposableInterface
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.PayResult
import com.brivatra.utils.ToastUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import java.util.Objects

/**
 * 订单支付
 *
 * Pays orders already created by createOrder (orderIds, comma separated). Goods of type 0 choose
 * the channel in pop_confirm_order: balance (pop_ll1), WeChat (pop_ll2) or Alipay (pop_ll3); goods
 * of type 1 pay with 熊掌. Balance and 熊掌 ask for the payment password. A paid order opens
 * PaymentResultActivity with "title" and "pay", then onPaid runs.
 * The WeChat result arrives through WXPayEntryActivity, so the host calls onResume() from its own.
 */
class OrderPayHelper(
        private val activity: Activity,
        private val callback: RequestCallback,
        private val disposable: DisposableInterface,
        private val onPaid: () -> Unit = {}
) : RequestCallback {

    private var orderIds = ""
    private var payText = ""
    private var channel = ""
    private var wxPaying = false

    /**
     * type 0 现金商品, 1 熊掌商品; payText is the amount the result screen shows.
     */
    fun pay(orderIds: String, type: Int, payText: String) {
        this.orderIds = orderIds
        this.payText = payText
        if (type == 1) {
            channel = "XB"
            showPasswordPopup()
        } else {
            showChannelPopup()
        }
    }

    private fun showChannelPopup() {
        val customDialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_confirm_order)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.BOTTOM)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        customDialog.show()
        customDialog.findView<LinearLayout>(R.id.pop_ll1)!!.setOnClickListener {
            customDialog.dismissSafely()
            channel = "CASH"
            showPasswordPopup()
        }
        customDialog.findView<LinearLayout>(R.id.pop_ll2)!!.setOnClickListener {
            customDialog.dismissSafely()
            HttpUtils.post(DataManager(activity).getPay_PayOrderWX("WX", orderIds), this, disposable, 1)
        }
        customDialog.findView<LinearLayout>(R.id.pop_ll3)!!.setOnClickListener {
            customDialog.dismissSafely()
            HttpUtils.post(DataManager(activity).getPay_PayOrderZFB("ALIPAY", orderIds), this, disposable, 2)
        }
        customDialog.findView<ImageView>(R.id.pop_img)!!.setOnClickListener { customDialog.dismissSafely() }
    }

    private fun showPasswordPopup() {
        askPassword(activity) { HttpUtils.post(DataManager(activity).getPay_PayOrder(channel, orderIds, it), this, disposable, 0) }
    }

    private fun paid() {
        ToastUtils.showToast("支付成功")
        val intent = Intent(activity, PaymentResultActivity().javaClass)
        intent.putExtra("title", "支付成功")
        intent.putExtra("pay", payText)
        activity.startActivity(intent)
        onPaid()
    }

    override fun onSuccess(result: JsonResult<Objects>, requestCode: Int) {
        when (requestCode) {
            0 -> paid()
            1 -> launchWeixinPay(result.data!! as WeiXinModel)
            2 -> launchAlipayPay(result.data!! as String)
        }
    }

    private fun launchWeixinPay(weiXinModel: WeiXinModel) {
        // 100 marks a pay request; WXPayEntryActivity replaces it with the wallet's errCode.
        BaseApp.baseValue = 100
        wxPaying = true
        val request = PayReq()
        request.appId = weiXinModel.appid
        request.partnerId = weiXinModel.partnerid
        request.prepayId = weiXinModel.prepayid
        request.nonceStr = weiXinModel.noncestr
        request.timeStamp = weiXinModel.timestamp
        request.packageValue = weiXinModel.packageX
        request.sign = weiXinModel.sign
        BaseApp.api.sendReq(request)
    }

    /**
     * The host calls this from its onResume: 0 is paid, -2 cancelled, 100 no answer yet.
     */
    fun onResume() {
        if (wxPaying && BaseApp.baseValue != 100) {
            wxPaying = false
            when (BaseApp.baseValue) {
                0 -> paid()
                -2 -> ToastUtils.showToast("取消支付")
                else -> ToastUtils.showToast("支付失败")
            }
            BaseApp.baseValue = 100
        }
    }

    private fun launchAlipayPay(payInfo: String) {
        // payV2 blocks until Alipay answers, so it runs on a worker thread.
        Thread(Runnable {
            val result = PayTask(activity).payV2(payInfo, true)
            val msg = Message()
            msg.what = 100
            msg.obj = result
            payHandler.sendMessage(msg)
        }).start()
    }

    @SuppressLint("HandlerLeak")
    private val payHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 100) {
                @Suppress("UNCHECKED_CAST")
                val payResult = PayResult(msg.obj as Map<String, String>)
                payResult.parseResult()
                // "9000" is Alipay's paid status.
                if (TextUtils.equals(payResult.resultStatus, "9000")) {
                    paid()
                } else {
                    ToastUtils.showToast("支付失败")
                }
            }
        }
    }

    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        // A wrong payment password comes back here with the server's message.
        ToastUtils.showToast(message)
    }

    override fun onTokenExpried(requestCode: Int) {
        callback.onTokenExpried(requestCode)
    }

    override fun onStartLoading(requestCode: Int) {
    }

    override fun onStopLoading(requestCode: Int) {
    }

    companion object {
        /**
         * Asks before cancelling the order; order/cancel answers the caller with requestCode 1.
         */
        fun confirmCancel(activity: Activity, callback: RequestCallback, disposable: DisposableInterface, orderId: Int) {
            val dialog = CustomDialog.Builder(activity)
                    .setContentLayout(R.layout.pop_cancel_order)
                    .setPadding2(0, 0, 0, 0)
                    .setGravity(Gravity.CENTER)
                    .setAnimation(R.style.Alpah_aniamtion)
                    .setSize(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
                    .setCancelOnTouchOutside(true)
                    .create()
            dialog.show()
            dialog.findView<TextView>(R.id.pop_tv1)!!.text = "确定取消该订单吗？"
            dialog.findView<TextView>(R.id.pop_tv2)!!.text = "再想想"
            dialog.findView<TextView>(R.id.pop_tv3)!!.text = "取消订单"
            dialog.findView<TextView>(R.id.pop_tv2)!!.setOnClickListener { dialog.dismissSafely() }
            dialog.findView<TextView>(R.id.pop_tv3)!!.setOnClickListener {
                dialog.dismissSafely()
                HttpUtils.post(DataManager(activity).getOrder_Cancel(orderId), callback, disposable, 1)
            }
        }

        /**
         * 确认收货 asks for the payment password, which confirmReceipt sends; it answers the caller
         * with requestCode 2.
         */
        fun confirmReceipt(activity: Activity, callback: RequestCallback, disposable: DisposableInterface, orderId: Int) {
            askPassword(activity) { HttpUtils.post(DataManager(activity).getOrder_ConfirmReceipt(orderId, it), callback, disposable, 2) }
        }

        /**
         * The payment password popup shared by paying and 确认收货: six digits are handed to send,
         * anything else asks again.
         */
        private fun askPassword(activity: Activity, send: (String) -> Unit) {
            val dialog = CustomDialog.Builder(activity)
                    .setContentLayout(R.layout.pop_withdraw)
                    .setPadding2(0, 0, 0, 0)
                    .setGravity(Gravity.CENTER)
                    .setAnimation(R.style.Alpah_aniamtion)
                    .setSize(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
                    .setCancelOnTouchOutside(true)
                    .create()
            dialog.show()
            dialog.findView<TextView>(R.id.pop_btn_next)!!.setOnClickListener {
                val password = dialog.findView<EditText>(R.id.pop_et)!!.text.toString()
                if (password.length == 6) {
                    dialog.dismissSafely()
                    send(password)
                } else {
                    ToastUtils.showToast("请输入正确的支付密码")
                }
            }
            dialog.findView<ImageView>(R.id.pop_img)!!.setOnClickListener(DismissClickListener(dialog))
        }
    }
}
