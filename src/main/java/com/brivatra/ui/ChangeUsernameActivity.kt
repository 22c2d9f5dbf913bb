/*
 * Lets the user edit a nickname and submits it with one HTTP post. The request is triggered by the
 * "完成" title button, and the result arrives through the success, loading and error callbacks of
 * BaseActivity. On success the new name goes back to the caller as the "name" extra with result
 * code 10004, and the screen closes.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_change_username.*
import java.util.Objects

/**
 * 修改昵称
 */
@SuppressLint("Registered")
class ChangeUsernameActivity(private var layoutResId: Int = R.layout.activity_change_username) : BaseActivity() {
    /**
     * Set in onStartLoading each time a request begins, and switched back to content in
     * onStopLoading.
     */
    private var progressLoader: LoadService<*>? = null

    override fun getLayoutId(): Int {
        return layoutResId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = view_top.layoutParams
        params.height = getStatusBarHeight()
        view_top.layoutParams = params
        view_top.visibility = View.VISIBLE
        include_tv_title.text = "修改昵称"
        include_tv_right.text = "完成"
        include_tv_right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only an exactly empty field is rejected with a prompt, so text made only of
                // spaces is still submitted.
                if (et.text.toString() != "") {
                    submitUsername()
                }else{
                    ToastUtils.showToast("请输入昵称")
                }
            }

        })
    }

    private fun submitUsername() {
        val api = DataManager(activity)
        HttpUtils.post(api.getUser_EditUserInfo("",et.text.toString()), this,this, 0)
    }

    /**
     * Reads the field again when the response arrives, so the caller receives whatever the field
     * holds at that moment, not the text that was submitted.
     */
    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super.onSuccess(ob, type)
        ToastUtils.showToast("修改成功")
        val data = intent
        data.putExtra("name",et.text.toString())
        setResult(10004,data)
        AppManager.getInstance().finishTop()
    }

    override fun onStartLoading(type: Int) {
        super.onStartLoading(type)
        // Registers the load view with the default LoadSir, which wraps it in a fresh LoadService
        // for this request.
        progressLoader = LoadSir.getDefault().register(load)
    }

    override fun onStopLoading(type: Int) {
        super.onStopLoading(type)
        progressLoader?.showSuccess()
    }

    /**
     * Shows the error message from the server to the user unchanged.
     */
    override fun onCodeError(message: String, code: Int, type: Int) {
        super.onCodeError(message, code, type)
        ToastUtils.showToast(message)
    }
}
