/*
 * Drives one password screen in four modes chosen by the "type" extra: 0 and 3 reset the password
 * with an SMS code, 1 changes it using the old password, and 2 sets it with an SMS code. onClick
 * checks the input, then each submit method posts through HttpUtils with a numeric tag (0 to 4).
 * onSuccess uses that tag to pick the toast and the next step. A Handler-driven countdown locks
 * the code button after a code is sent, and onDestroy removes the pending ticks.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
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
class ForgetPwdActivity @JvmOverloads constructor(private var layoutId: Int = R.layout.activity_forget_password) : BaseActivity(), View.OnClickListener {
    /**
     * Read from the intent in onCreate and checked again on every click to choose the request.
     */
    private var pageType = 0
    /**
     * Assigned only in onStartLoading, so onStopLoading relies on a request having started first.
     */
    private lateinit var loadService: LoadService<*>
    private val handler = Handler()
    /**
     * 61 is the idle value, and code requests are allowed only while it holds. From 61 the first
     * tick shows 60S, and the ticks run down to 0S. The tick after 0S resets it to 61, so the
     * button stays locked for about 61 seconds.
     */
    private var countdown = 61
    // Updates the SMS code button once per second until the countdown runs out
    @SuppressLint("SetTextI18n")
    private val countdownTask: Runnable = object : Runnable {
        override fun run() {
            if (countdown > 0) {
                countdown--
                val textView = findViewById<TextView>(R.id.tv_yzm)
                textView.text = countdown.toString() + "S"
                handler.postDelayed(this, 1000)
            } else {
                // Restoring 61 here is what lets onClick send a new code.
                countdown = 61
                val textView = findViewById<TextView>(R.id.tv_yzm)
                textView.text = "获取验证码"
                handler.removeCallbacks(this)
            }
        }
    }

    override fun getLayoutId(): Int = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height and shows it.
        findViewById<View>(R.id.view_top).let {
            val layoutParams = it.layoutParams
            layoutParams.height = getStatusBarHeight()
            it.layoutParams = layoutParams
            it.visibility = View.VISIBLE
        }

        // A missing extra gives 0. A value outside 0 to 3 leaves every section visible and the
        // title unchanged.
        pageType = intent.getIntExtra("type", 0)
        findViewById<TextView>(R.id.include_tv_right).text = "完成"
        when (pageType) {
            0, 3 -> {
                findViewById<TextView>(R.id.include_tv_title).text = "忘记密码"
                findViewById<LinearLayout>(R.id.ll2).visibility = View.GONE
                findViewById<TextView>(R.id.tv).visibility = View.GONE
            }
            1 -> {
                findViewById<TextView>(R.id.include_tv_title).text = "修改密码"
                findViewById<LinearLayout>(R.id.ll1).visibility = View.GONE
            }
            2 -> {
                findViewById<TextView>(R.id.include_tv_title).text = "设置密码"
                findViewById<LinearLayout>(R.id.ll2).visibility = View.GONE
                findViewById<TextView>(R.id.tv).visibility = View.GONE
            }
        }
        // Only type 0 enables the phone field here. The other types prefill it from the saved
        // phone number.
        if (pageType == 0) {
            findViewById<EditText>(R.id.et_phone).isEnabled = true
        } else {
            findViewById<EditText>(R.id.et_phone).setText(AppPreferences.getString(PrefKeys.phoneKey(), ""))
        }
        findViewById<TextView>(R.id.include_tv_right).setOnClickListener(this)
        findViewById<TextView>(R.id.tv).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_yzm).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Ignored while a countdown runs or the phone fails validation. Type 1 has no branch,
            // so it never requests a code.
            R.id.tv_yzm -> if (countdown == 61 && MoneyFormatter.isValidPhone(findViewById<EditText>(R.id.et_phone).text.toString())) {
                when (pageType) {
                    0, 3 -> sendSmsCode("FORGOT")
                    2 -> sendSmsCode("SET")
                }
            }
            // Opens this screen again as type 3 and closes this one.
            R.id.tv -> {
                val bundle = Bundle()
                bundle.putInt("type", 3)
                // The new instance is built only to get its class for showActivity.
                showActivity(activity, ForgetPwdActivity().javaClass, bundle)
                AppManager.getInstance().finishTop()
            }
            // Only a minimum of 6 characters is checked here. The new password is sent from
            // et_pwd3, which at that point equals et_pwd2.
            R.id.include_tv_right -> if (findViewById<EditText>(R.id.et_pwd2).text.toString().length < 6) {
                ToastUtils.showToast("密码必须由6-16位数字或字母组成")
            } else if (findViewById<EditText>(R.id.et_pwd2).text.toString() == findViewById<EditText>(R.id.et_pwd3).text.toString()) {
                when (pageType) {
                    // The SMS code must be exactly 6 characters long before any of types 0, 2 or 3
                    // is submitted.
                    0, 2, 3 -> if (findViewById<EditText>(R.id.et_yzm).text.toString().length == 6) {
                        when (pageType) {
                            0 -> submitAuthForgot()
                        }
                        if (pageType == 2) submitSetPassword()
                        if (pageType == 3) submitUserForgot()
                    } else {
                        ToastUtils.showToast("请输入正确的验证码")
                    }
                    // Type 1 skips the code check but needs an old password of at least 6
                    // characters.
                    1 -> if (findViewById<EditText>(R.id.et_pwd1).text.toString().length >= 6) {
                        submitModifyPassword()
                    } else {
                        ToastUtils.showToast("请输入正确的旧密码")
                    }
                }
            } else {
                ToastUtils.showToast("请输入相同的密码")
            }
        }
    }

    private fun sendSmsCode(type: String) {
        // Tag 0 makes onSuccess start the countdown.
        HttpUtils.post(DataManager(activity).getSms_Invalid(findViewById<EditText>(R.id.et_phone).text.toString(), type), this, this, 0)
    }

    private fun submitAuthForgot() {
        // Tag 1: reset for type 0, sending the phone typed by the user.
        HttpUtils.post(DataManager(activity).getAuth_Forgot(findViewById<EditText>(R.id.et_pwd3).text.toString(), findViewById<EditText>(R.id.et_phone).text.toString(), findViewById<EditText>(R.id.et_yzm).text.toString()), this, this, 1)
    }

    private fun submitUserForgot() {
        // Tag 4: reset for type 3, sending an empty string in the second argument instead of the
        // phone.
        HttpUtils.post(DataManager(activity).getUser_Forgot(findViewById<EditText>(R.id.et_pwd3).text.toString(), "", findViewById<EditText>(R.id.et_yzm).text.toString()), this, this, 4)
    }

    private fun submitModifyPassword() {
        // Tag 2: sends the new password, then the old one, then two empty strings.
        HttpUtils.post(DataManager(activity).getUser_ModifyPassword(findViewById<EditText>(R.id.et_pwd3).text.toString(), findViewById<EditText>(R.id.et_pwd1).text.toString(), "", ""), this, this, 2)
    }

    private fun submitSetPassword() {
        // Tag 3: onSuccess also stores the password-set flag.
        HttpUtils.post(DataManager(activity).getUser_SetPassword(findViewById<EditText>(R.id.et_pwd3).text.toString(), "", findViewById<EditText>(R.id.et_yzm).text.toString()), this, this, 3)
    }

    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super<BaseActivity>.onSuccess(ob, type)
        // Tags 1 through 4 each close this screen with finishTop after their toast.
        when (type) {
            0 -> {
                ToastUtils.showToast("验证码发送成功")
                // Zero delay runs the first tick at once, so the button shows 60S right away.
                handler.postDelayed(countdownTask, 0)
            }
            1, 4 -> {
                ToastUtils.showToast("找回密码成功")
                AppManager.getInstance().finishTop()
            }
            2 -> {
                ToastUtils.showToast("修改密码成功")
                AppManager.getInstance().finishTop()
            }
            3 -> {
                ToastUtils.showToast("设置密码成功")
                // Stores 1 under the password-set key after a successful set.
                AppPreferences.putInt(PrefKeys.loginPswSetKey(), 1)
                AppManager.getInstance().finishTop()
            }
        }
    }

    override fun onStartLoading(type: Int) {
        super.onStartLoading(type)
        // Registers a new LoadService on the load view for each request, replacing the previous
        // reference.
        loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
    }

    override fun onStopLoading(type: Int) {
        super.onStopLoading(type)
        loadService.showSuccess()
    }

    /**
     * Shows the server's message as a toast, on top of whatever the base class does.
     */
    override fun onCodeError(message: String, errorCode: Int, type: Int) {
        super<BaseActivity>.onCodeError(message, errorCode, type)
        ToastUtils.showToast(message)
    }

    /**
     * Gives callers the same countdown runnable that the handler posts.
     */
    fun getRunnable(): Runnable = countdownTask

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued tick so the runnable does not look up views after the activity is gone.
        handler.removeCallbacks(countdownTask)
    }
}
