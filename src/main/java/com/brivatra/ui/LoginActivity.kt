/*
 * Drives the phone login screen, which signs in either with an SMS code or with a password. The
 * phone field's watcher checks each edit and, once the number is valid, asks for the account's
 * avatar. The get-code button sends an SMS request, and on success a one-second countdown runs on
 * the handler. The next button checks permissions and input before posting the login. All three
 * server calls go through HttpUtils with this activity as callback, told apart by request type 0
 * (SMS), 1 (login) and 2 (avatar), and a successful login saves the session to preferences and the
 * cache, then closes the screen.
 */
package com.brivatra.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.entity.LoginModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Objects

@SuppressLint("Registered")
class LoginActivity
    (private var layoutId: Int = R.layout.activity_login) : BaseActivity(), View.OnClickListener {
    // Countdown state for the get-code button: 61 means idle, so tv1 only sends a new code at 61.
    // The runnable counts it from 60 down to 0 and then puts it back to 61.
    private var countdown = 61

    override fun getLayoutId(): Int {
        return layoutId
    }

    // Assigned in onStartLoading for request types 0 and 1 and read in onStopLoading, so it must
    // not be read before a type 0 or 1 request has started.
    private lateinit var loadService: LoadService<*>
    // Bound to the looper of the thread that constructs the activity, so the countdown runnable
    // posted on it updates tv1 on that thread.
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSystemBar(R.color.colorTransparent)
        // Sizes the top spacer view to the status bar height so content sits below the transparent
        // system bar.
        val vg = view_top.layoutParams
        vg.height = getStatusBarHeight()
        view_top.layoutParams = vg
        view_top.visibility = View.VISIBLE
        // Entering the login screen marks the user as logged out until onSuccess for a login sets
        // the flag back to true.
        AppPreferences.putBoolean(PrefKeys.loggedInKey(), false)
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Runs on every edit. tv1's colour and the tick or cross icon follow phone
                // validity, and each edit that leaves a valid number fires a new avatar request
                // (type 2).
                if (MoneyFormatter.isValidPhone(et_phone.text.toString())) {
                    tv1.setTextColor(activity.resources.getColor(R.color.textColor0))
                    img.setImageResource(R.mipmap.login_icon_gou)
                    getAuth_GetHeadImg()
                }else{
                    tv1.setTextColor(activity.resources.getColor(R.color.textColor2))
                    img.setImageResource(R.mipmap.login_icon_cha)
                    // An invalid number puts the default logo back in place of any avatar loaded
                    // earlier.
                    img_tx.setImageResource(R.mipmap.login_logo)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        img_back.setOnClickListener(this)
        bt_next.setOnClickListener(this)
        tv1.setOnClickListener(this)
        tv2.setOnClickListener(this)
        tv3.setOnClickListener(this)
        tv_yhxy.setOnClickListener(this)
        tv_yszc.setOnClickListener(this)

        // Prefills the last logged-in phone. setText fires the watcher, so a valid saved number
        // fetches its avatar right away.
        if (AppPreferences.getString(PrefKeys.phoneKey(), "") != "") {
            et_phone.setText(AppPreferences.getString(PrefKeys.phoneKey(), ""))
        }

    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            // Backing out of login closes only this screen.
            R.id.img_back -> AppManager.getInstance().finishTop()
            R.id.bt_next -> RxPermissions(activity)
                    .request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .subscribe(object : Observer<Boolean> {
                        override fun onSubscribe(d: Disposable) {

                        }
                        override fun onNext(b: Boolean) {
                            // RxPermissions emits a single combined result, true only when all
                            // four permissions are granted. tv2 is hidden in code mode and
                            // shown in password mode, as set by the tv3 toggle.
                            if (b) {
                                // code login needs a 6-digit code, password login a password of at least 6 characters
                                if (tv2.visibility == View.INVISIBLE && MoneyFormatter.isValidPhone(et_phone.text.toString()) && et_yzm.text.length == 6 || tv2.visibility == View.VISIBLE && MoneyFormatter.isValidPhone(et_phone.text.toString()) && et_pwd.text.length >= 6) {
                                    getUser_Login()
                                } else {
                                    ToastUtils.showToast("请输入正确的内容")
                                }
                            } else {
                                ToastUtils.showToast("您已禁止示例App获取权限,您可以在应用设置-权限设置重新打开")
                            }
                        }
                        override fun onError(e: Throwable) {
                        }
                        override fun onComplete() {

                        }
                    })
            // Acts only while countdown is at its idle value 61 and the number is valid. Taps
            // during the countdown are ignored, so one code request runs per cycle.
            R.id.tv1 -> if (countdown == 61 && MoneyFormatter.isValidPhone(et_phone.text.toString())) {
                getSms_Invalid()
            }
            // Toggles between code mode (card1 shown, tv2 invisible) and password mode (card2
            // shown, tv2 visible). Both fields are cleared each time, so the hidden one stays
            // empty for getUser_Login.
            R.id.tv3 -> if (tv2.visibility == View.VISIBLE) {
                card1.visibility = View.VISIBLE
                card2.visibility = View.GONE
                tv2.visibility = View.INVISIBLE
                tv3.text = "密码登录"
                et_yzm.setText("")
                et_pwd.setText("")
            } else {
                card1.visibility = View.GONE
                card2.visibility = View.VISIBLE
                tv2.visibility = View.VISIBLE
                tv3.text = "验证码登录"
                et_pwd.setText("")
                et_yzm.setText("")
            }
            R.id.tv2 -> {
                var bd = Bundle()
                // ForgetPwdActivity is opened with type 0 in its bundle.
                bd.putInt("type",0)
                showActivity(activity, ForgetPwdActivity().javaClass,bd)
            }
            R.id.tv_yhxy -> {
                val intent = Intent(activity, WebViewActivity().javaClass)
                intent.putExtra("title", "用户协议")
                intent.putExtra("url", "http://www.shop.example/Agreementuser")
                startActivity(intent)
            }
            R.id.tv_yszc -> {
                val intent2 = Intent(activity, WebViewActivity().javaClass)
                intent2.putExtra("title", "隐私政策")
                intent2.putExtra("url", "http://www.shop.example/Agreementprivacy")
                startActivity(intent2)
            }
        }
    }

    // Sends the device id, platform, password, phone and code together; in either mode the
    // inactive field is empty because the tv3 toggle clears it. The reply arrives in onSuccess as
    // request type 1.
    fun getUser_Login() {
        val dataManager = DataManager(activity)
        HttpUtils.post(dataManager.getUser_Login(MoneyFormatter.getDeviceId(activity), "android",
                et_pwd.text.toString(), et_phone.text.toString(), et_yzm.text.toString()), this, this, 1)
    }

    // Requests an SMS code with "LOGIN" as its second argument; success (type 0) starts the
    // countdown.
    fun getSms_Invalid() {
        val dataManager = DataManager(activity)
        HttpUtils.post(dataManager.getSms_Invalid(et_phone.text.toString(), "LOGIN"), this, this, 0)
    }
    // Request type 2. onStartLoading and onStopLoading skip the load view for it, so avatar
    // lookups while typing do not cover the screen.
    fun getAuth_GetHeadImg() {
        val dataManager = DataManager(activity)
        HttpUtils.post(dataManager.getUser_GetHeadImg(et_phone.text.toString()), this, this, 2)
    }
    override fun onSuccess(ob: JsonResult<Objects>, requestType: Int) {
        super.onSuccess(ob, requestType)
        if (requestType == 0) {
            ToastUtils.showToast("验证码发送成功")
            // The runnable is posted with no delay, so its first tick shows "60S" at once.
            handler.postDelayed(runnable, 0)
        } else if (requestType == 1) {

            // Compare before the phone is overwritten below; a different account resets the
            // set-password prompt to 0, so MainActivity offers it once for that account.
            if (AppPreferences.getString(PrefKeys.phoneKey(), "") != (ob.data!! as LoginModel).phone) {
                AppPreferences.putInt(PrefKeys.pwdPromptKey(), 0)
            }
            AppPreferences.putString(PrefKeys.phoneKey(), (ob.data!! as LoginModel).phone)
            AppPreferences.putBoolean(PrefKeys.loggedInKey(), true)
            AppPreferences.putString(PrefKeys.tokenKey(), (ob.data!! as LoginModel).token)
            AppPreferences.putInt(PrefKeys.loginPswSetKey(), (ob.data!! as LoginModel).isSetLoginPsw)
            AppPreferences.putInt(PrefKeys.payPswSetKey(), (ob.data!! as LoginModel).isSetPayPsw)
            AppPreferences.putString(PrefKeys.qiniuDomainKey(), (ob.data!! as LoginModel).qinNiuDomain)
            // The cached user info is replaced by the string form of the whole login data.
            mCache.remove(PrefKeys.userInfoKey())
            mCache.put(PrefKeys.userInfoKey(), ob.data.toString())
            // Closes the login screen once the session is saved.
            AppManager.getInstance().finishTop()
        }else if(requestType == 2){
            // Rechecks the number because the field may have changed while the request was in
            // flight, so an avatar is only shown for a currently valid number.
            if (MoneyFormatter.isValidPhone(et_phone.text.toString())) {
                ImageLoader.loadCroppedImage(activity, ob.data.toString(), img_tx, R.mipmap.login_logo)
            }
        }
    }

    override fun onStartLoading(requestType: Int) {
        super.onStartLoading(requestType)
        // Avatar lookups (type 2) run without the load view. Types 0 and 1 register it with
        // LoadSir, replacing loadService each time.
        if (requestType != 2) {
            loadService = LoadSir.getDefault().register(load)
        }
    }

    override fun onStopLoading(requestType: Int) {
        super.onStopLoading(requestType)
        if (requestType != 2) {
            loadService.showSuccess()
        }
    }
    // Server error messages are shown as toasts for every request type.
    override fun onCodeError(message: String, code: Int, requestType: Int) {
        super.onCodeError(message, code, requestType)
        ToastUtils.showToast(message)
    }
    @SuppressLint("SetTextI18n")
    val runnable: Runnable = object : Runnable {
        override fun run() {
            if (countdown > 0) {
                countdown--
                tv1.text = "" + countdown + "S"
                handler.postDelayed(this, 1000)
            } else {
                countdown = 61
                tv1.text = "获取验证码"
                handler.removeCallbacks(this)
            }
        }
    }

    // Removing the runnable stops pending ticks from writing to tv1 after the screen is gone. The
    // token-expired flag is also reset to false here.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
        AppPreferences.putBoolean(PrefKeys.tokenExpiredKey(),false)
    }
 }
