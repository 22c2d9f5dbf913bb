/*
 * Drives one screen that serves three payment-password flows chosen by the "type" intent extra: 0
 * forgot, 1 change, 2 set. onCreate hides the views the chosen flow does not use and pre-fills the
 * stored phone number. onClick validates the inputs and calls one of four request methods, each
 * posting through HttpUtils with its own tag from 0 to 3. onSuccess then branches on that tag: tag
 * 0 starts the resend countdown kept in countdown and handler, and tags 1 to 3 close the screen. A
 * countdown value of 61 marks the idle state in which a new code may be requested.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import java.util.Objects

@SuppressLint("Registered")
class PaymentPwdActivity(private val layoutRes: Int = R.layout.activity_payment_password) : BaseActivity(), View.OnClickListener {
    /**
     * Read once from the intent in onCreate, then checked in onClick and before requesting a code.
     * A value outside 0 to 2 matches no branch, so nothing is hidden and the done button does
     * nothing once the password checks pass.
     */
    private var paymentType: Int = 0//0找回,1，修改,2,设置
    /**
     * Assigned on every onStartLoading; onStopLoading reads it, so a stop before any start would
     * throw on the lateinit access.
     */
    private lateinit var loadService:LoadService<*>
    private val handler: Handler = Handler()
    /**
     * 61 means idle: a tag 0 success starts the runnable, which moves the value through 60 down to
     * 0 and back to 61, and the tv_yzm click sends a code only at 61.
     */
    private var countdown:Int=61
    /**
     * Ticks once a second. From 61 it shows "60S" down to "0S", and the next tick resets countdown to 61
     * and restores the label.
     */
    val runnable = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            if (countdown > 0) {
                countdown--
                var txt: TextView = findViewById(R.id.tv_yzm)
                txt.setText(countdown.toString() + "S")
                // Reposting on the same handler keeps exactly one tick per second until the value
                // reaches 0.
                handler.postDelayed(this, 1000)
            } else {
                // Returning to 61 reopens the tv_yzm gate so another code can be requested.
                countdown= 61
                var txt: TextView = findViewById(R.id.tv_yzm)
                txt.setText("获取验证码")
                handler.removeCallbacks(this)
            }
        }
    }

    override fun getLayoutId(): Int {
        return layoutRes
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the top spacer exactly as tall as the status bar, then shows it.
        var view: View = findViewById(R.id.view_top)
        var lp: ViewGroup.LayoutParams = view.layoutParams
        lp.height = getStatusBarHeight()
        view.setLayoutParams(lp)
        view.setVisibility(View.VISIBLE)
        // A missing extra falls back to flow 0.
        paymentType = intent.getIntExtra("type",0)
        var tvRight: TextView = findViewById(R.id.include_tv_right)
        tvRight.setText("完成")
        // Flows 0 and 2 hide ll2 and the tv link, while flow 1 hides only ll1.
        when(paymentType){
            0->{
                var tvTitle: TextView = findViewById(R.id.include_tv_title)
                tvTitle.setText("忘记支付密码")
                var ll: LinearLayout = findViewById(R.id.ll2)
                ll.visibility=View.GONE
                var tv: TextView = findViewById(R.id.tv)
                tv.visibility=View.GONE
            }
            1->{
                var tvTitle: TextView = findViewById(R.id.include_tv_title)
                tvTitle.setText("修改支付密码")
                var ll: LinearLayout = findViewById(R.id.ll1)
                ll.visibility=View.GONE
            }
            2->{
                var tvTitle: TextView = findViewById(R.id.include_tv_title)
                tvTitle.setText("设置支付密码")
                var ll: LinearLayout = findViewById(R.id.ll2)
                ll.visibility=View.GONE
                var tv: TextView = findViewById(R.id.tv)
                tv.visibility=View.GONE
            }
        }
        var phone: EditText = findViewById(R.id.et_phone)
        // Fills in the phone number saved in preferences, or leaves the field empty if none is
        // saved.
        phone.setText(AppPreferences.getString(PrefKeys.phoneKey(), ""))
        tvRight.setOnClickListener(this)
        var txt: TextView = findViewById(R.id.tv)
        txt.setOnClickListener(this)
        var txt2: TextView = findViewById(R.id.tv_yzm)
        txt2.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.include_tv_right -> {
                // The checks run in order and stop at the first failure: the new password must be
                // exactly six characters, so "12345" fails and "123456" passes; then the
                // confirmation must match; then the flow's own field is checked.
                var et: EditText = findViewById(R.id.et_pwd2)
                if (et.getText().toString()?.length!=6){
                    ToastUtils.showToast("支付密码必须由6位纯数字组成")
                    return
                }
                // This parses as (text ?: "") != confirmation. Because both fields must match
                // exactly, the requests send only et_pwd3.
                if (et.getText().toString()?:""!=findViewById<EditText>(R.id.et_pwd3).text?.toString()){
                    ToastUtils.showToast("请输入相同的支付密码")
                    return
                }
                when(paymentType){
                    0,2->{//忘记或设置密码
                        et = findViewById(R.id.et_yzm)
                        // Flows 0 and 2 need a six-character code in et_yzm before anything is
                        // sent.
                        if (et.getText().toString()?.length==6) {
                            if (paymentType==0) {
                                submitForgotPassword()
                            }
                            if (paymentType==2) {
                                submitSetPassword()
                            }
                        }else{
                            ToastUtils.showToast("请输入正确的验证码")
                        }
                    }
                    1->{//修改密码
                        et = findViewById(R.id.et_pwd1)
                        // The old password needs at least six characters, unlike the exact length
                        // required of the new one.
                        if (et.getText().toString().length>=6){
                            submitModifyPassword()
                        }else{
                            ToastUtils.showToast("请输入正确的旧支付密码")
                        }
                    }
                }

            }
            R.id.tv_yzm -> {
                // A code is requested only in flows 0 and 2 with a valid phone, and only while no
                // countdown runs. Otherwise the click does nothing.
                var mVerifyPhone = countdown == 61 && MoneyFormatter.isValidPhone(findViewById<EditText>(R.id.et_phone).text.toString())
                if(paymentType==0&&mVerifyPhone){//忘记密码
                    sendVerificationCode("FORGOT")
                    return
                }
                if(paymentType==2&&mVerifyPhone){//设置密码
                    sendVerificationCode("SET")
                    return
                }
            }
            // Opens this screen again in the forgot flow and closes this one.
            R.id.tv -> {
                var bundle=Bundle()
                bundle.putInt("type",0)
                showActivity(
                    activity,
                    PaymentPwdActivity().javaClass,bundle)
                AppManager.getInstance().finishTop()
            }
        }
    }
    //发送验证码
    private fun sendVerificationCode(type: String) {
        // 实例化数据层代理类
        var mDataManager = DataManager(activity)
        var map = mDataManager.getSms_Invalid(findViewById<EditText>(R.id.et_phone).text.toString(),type)

        // Tag 0 routes the reply to the countdown branch of onSuccess.
        HttpUtils.post(map, this, this, 0)
    }
    //忘记支付密码
    private fun submitForgotPassword() {
        // 实例化数据层代理类
        var mDataManager = DataManager(activity)
        var map =
            mDataManager.getUser_Forgot("", findViewById<EditText>(R.id.et_pwd3).text.toString(),
                findViewById<EditText>(R.id.et_yzm).text.toString())

        // Tag 1 routes success to the forgot branch, which closes the screen.
        HttpUtils.post(map, this, this, 1)
    }
    //修改支付密码
    private fun submitModifyPassword() {
        // 实例化数据层代理类
        var mDataManager = DataManager(activity)
        // Passes et_pwd3 before et_pwd1; the reply comes back under tag 2.
        var map =
            mDataManager.getUser_ModifyPassword( "","",findViewById<EditText>(R.id.et_pwd3).text.toString(),
                findViewById<EditText>(R.id.et_pwd1).text.toString())

        HttpUtils.post(map, this, this, 2)
    }
    //设置支付密码
    private fun submitSetPassword() {
        // 实例化数据层代理类
        var mDataManager = DataManager(activity)
        var map =
            mDataManager.getUser_SetPassword("",findViewById<EditText>(R.id.et_pwd3).text.toString(),
                findViewById<EditText>(R.id.et_yzm).text.toString())

        // Tag 3 is the only success that also stores 1 under payPswSetKey in preferences.
        HttpUtils.post(map, this, this, 3)
    }
    /**
     * Branches on the tag given to HttpUtils.post, after the base handling has run.
     */
    override fun onSuccess(jsonResult: JsonResult<Objects>, tag: Int) {
        super.onSuccess(jsonResult, tag)
        if (tag==0){
            ToastUtils.showToast("验证码发送成功")
            // With zero delay the first tick runs at once and shows "60S".
            handler.postDelayed(runnable, 0)
        }
        if (tag==1){
            ToastUtils.showToast("找回支付密码成功")
            AppManager.getInstance().finishTop()
        }
        if (tag==2){
            ToastUtils.showToast("修改支付密码成功")
            AppManager.getInstance().finishTop()
        }
        if (tag==3){
            ToastUtils.showToast("设置支付密码成功")
            AppPreferences.putInt(PrefKeys.payPswSetKey(), 1)
            AppManager.getInstance().finishTop()
        }
    }

    override fun onStartLoading(tag: Int) {
        super.onStartLoading(tag)
        // Each request start registers a fresh LoadSir service on the load view.
        loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
    }

    override fun onStopLoading(tag: Int) {
        super.onStopLoading(tag)
        // Uses the service from the most recent onStartLoading.
        loadService.showSuccess()
    }

    override fun onCodeError(msg: String, code: Int, tag: Int) {
        super.onCodeError(msg, code, tag)
        // Shows the server message for any tag. A failed tag 0 request never starts the countdown,
        // so countdown stays 61 and a new code can be requested at once.
        ToastUtils.showToast(msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending tick so none runs against a destroyed activity.
        handler.removeCallbacks(runnable)
    }
}
