/*
 * Shows the user's wallet (yesterday's income, a balance and the withdrawable income) and controls
 * entry to withdrawal. onResume posts the wallet request tagged 0. Its onSuccess stores the
 * WalletModel, fills the three amounts, keeps the linked Alipay and WeChat accounts as the tags of
 * tv1 and tv2, and then posts the user-parameter request tagged 1. The loading layer is registered
 * when request 0 starts and cleared only when request 1 stops, so it covers both calls; a code
 * error swaps in a retry view that restarts from request 0. The withdraw click reads walletModel,
 * so it needs the first wallet response to have arrived.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.entity.LoginModel
import com.brivatra.entity.WalletModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_wallet.*
import java.util.Objects

/**
 * The layout id comes through the constructor, with activity_wallet as the default, and reaches
 * the base class through getLayoutId.
 */
@SuppressLint("Registered")
class WalletActivity(private val layoutId: Int = R.layout.activity_wallet) : BaseActivity(), View.OnClickListener {

    /**
     * Holds the last wallet response; it stays null until onSuccess handles request 0.
     */
    private var walletModel: WalletModel? = null
    /**
     * Parsed once in onCreate from the cached JSON under the user-info key; it stays null if
     * nothing is cached.
     */
    private var loginModel: LoginModel? = null
    /**
     * Loading overlay on the load view; each start of request 0 replaces it with a new
     * registration.
     */
    private var loadService: LoadService<*>? = null

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.include_tv_title).text = "昨日收益"
        if (mCache[PrefKeys.userInfoKey()] != null) {
            loginModel = Gson().fromJson(mCache[PrefKeys.userInfoKey()], LoginModel::class.java)
        }

        rl1.setOnClickListener(this)
        rl2.setOnClickListener(this)

    }

    override fun onResume() {
        super.onResume()
        // Clears any retry or loading screen still showing before the wallet is fetched again.
        loadService?.showSuccess()
        loadWalletInfo()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.rl1 -> {
                // An income balance of 500 against a minimum of 1000 stops here.
                if (walletModel!!.incomeBanlance < walletModel!!.minWithdrawAmount) {
                    ToastUtils.showToast("您的可提现额度没有达到最低提现金额")
                    return
                }
                //今日还可以提现
                if (walletModel!!.todayCanWithdrawAmount < walletModel!!.minWithdrawAmount || walletModel!!.todayCanWithdrawAmount < 0) {
                    ToastUtils.showToast("您今天的提现金额已达到上限")
                    return
                }
                // bindAli comes from the cached login info, not from the wallet response, so it
                // reflects the state when onCreate ran.
                if (loginModel!!.bindAli == 0) {
                    ToastUtils.showToast("请先绑定支付宝")
                    return
                }
                //判断用户是否设置了支付密码
                if (AppPreferences.getInt(PrefKeys.payPswSetKey(), 0) == 1) {
                    val bundle = Bundle()
                    bundle.putSerializable("model", walletModel)
                    bundle.putInt("bindAli", loginModel!!.bindAli)
                    // These tags were set from the wallet response in onSuccess; tv2's tag may be
                    // null, and null is then passed on.
                    bundle.putString("bindAliAccount", tv1.tag.toString())
                    bundle.putString("bindWxAccount", tv2.tag?.toString())
                    showActivity(activity, WithdrawActivity().javaClass, bundle)
                } else {
                    showCancelOrderPopup()
                }
            }
            R.id.rl2 -> showActivity(activity, BillFlowActivity().javaClass)
        }
    }

    /**
     * Shown when no payment password is set: pop_tv2 only closes the dialog through
     * DismissPopupListener, while pop_tv3 closes it and opens PaymentPwdActivity with type 2.
     */
    private fun showCancelOrderPopup() {
        val popup = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_cancel_order)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        popup.show()

        popup.findViewById<TextView>(R.id.pop_tv1).text = "请设置支付密码"
        popup.findViewById<TextView>(R.id.pop_tv2).text = "稍后"
        popup.findViewById<TextView>(R.id.pop_tv3).text = "立即前往"

        popup.findViewById<TextView>(R.id.pop_tv2).setOnClickListener(DismissPopupListener(popup))

        popup.findViewById<TextView>(R.id.pop_tv3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popup.dismissSafely()
                val bundle = Bundle()
                bundle.putInt("type", 2)
                showActivity(activity, PaymentPwdActivity().javaClass, bundle)
            }
        })
    }

    /**
     * Nested listener that holds only the dialog, so closing it needs no reference to the
     * activity.
     */
    private class DismissPopupListener internal constructor(private val dialog: CustomDialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            dialog.dismissSafely()
        }
    }

    private fun loadWalletInfo() {
        // The trailing 0 is the request type passed back to onStartLoading, onSuccess,
        // onStopLoading and onCodeError, and it is how this screen recognises the wallet call.
        HttpUtils.post(DataManager(activity).getGetUser_Wallet(), this, this, 0)
    }

    private fun loadUserParams() {
        // Type 1 marks the parameter request; its response is not read here, but its stop event
        // hides the loading layer.
        HttpUtils.post(DataManager(activity).getGetUser_Param(), this, this, 1)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super.onSuccess(ob, type)
        // Only the wallet request (type 0) updates the wallet and the views.
        if (type == 0) {
            walletModel = ob.data as WalletModel?

            findViewById<TextView>(R.id.tv1).text = MoneyFormatter.formatMoney((ob.data!! as WalletModel).yesterdayIncome / 100.0)
            findViewById<TextView>(R.id.tv2).text = MoneyFormatter.formatMoney((ob.data!! as WalletModel).xbBanlance / 100.0)
            findViewById<TextView>(R.id.tv3).text = "¥" + MoneyFormatter.formatMoney((ob.data!! as WalletModel).incomeBanlance / 100.0)

            findViewById<TextView>(R.id.tv1).tag = (ob.data!! as WalletModel).bindAliAccount
            findViewById<TextView>(R.id.tv2).tag = (ob.data!! as WalletModel).bindWxAccount

            // Chained here so that the parameter request runs only after the wallet data is in
            // place.
            loadUserParams()

        }
    }

    override fun onStartLoading(loadType: Int) {
        super.onStartLoading(loadType)
        if (loadType == 0) {
            // Each new overlay gets a white background on its load_rl view.
            loadService = LoadSir.getDefault().register(load).also {
                it.loadLayout.findViewById<RelativeLayout>(R.id.load_rl).setBackgroundResource(R.color.colorWhite)
            }
        }

    }

    override fun onStopLoading(loadType: Int) {
        super.onStopLoading(loadType)
        // When type 0 stops, the overlay stays up; it is cleared only after the chained type 1
        // request finishes.
        if (loadType == 1) {
            loadService?.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, type: Int) {
        super.onCodeError(message, code, type)

        // Registers the overlay if an error arrives before any loading has started.
        if(loadService==null){
            loadService = LoadSir.getDefault().register(load)
        }


        loadService!!.showCallback(CustomCallback().javaClass)
        // The retry text clears the error view and restarts the chain from the wallet request.
        loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loadService!!.showSuccess()
                loadWalletInfo()
            }
        })
    }
}
