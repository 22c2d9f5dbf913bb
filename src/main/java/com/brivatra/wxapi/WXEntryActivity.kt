/*
 * Receives WeChat OpenSDK callbacks by passing the launch intent and each later intent to
 * BaseApp.api.handleIntent, which calls back onReq or onResp. onResp uses the shared
 * BaseApp.baseValue as a mode marker: 50 means a login reply and 80 another case. In either mode
 * it writes the response's error code back into baseValue, then asks AppManager to finish the top
 * activity.
 */
package com.brivatra.wxapi

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.app.BaseApp
import com.brivatra.base.BaseActivity
import com.brivatra.ui.PersonalCenterActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 通过IWXAPI 接口中handleIntent (intent, iwxapiEventHandler)方法，进行结果回调，此方法会触发IWXAPIEventHandler的onResp、onReq。
 */
@SuppressLint("Registered")
class WXEntryActivity(private val layoutId: Int = R.layout.pay_result) : BaseActivity(), IWXAPIEventHandler {


    override fun getLayoutId(): Int {
        return layoutId
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        BaseApp.api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this delivery rather than
        // the one that first started the activity.
        setIntent(intent)
        BaseApp.api.handleIntent(intent, this)
    }


    override fun onReq(req: BaseReq) {
        Log.i("xxxxxxxxxxxxxx", "onReq: dssaaaa aaaaaaaaaa")
    }

    override fun onResp(resp: BaseResp) {
        Log.i("weixin", "WXEntryActivity  onPayFinish, errCode = " + resp.errCode)

        // 50: 微信登录
        if (BaseApp.baseValue == 50) {

            // The reply is cast without a type check, so a response of another type in mode 50
            // throws ClassCastException.
            val authResp = resp as SendAuth.Resp

            val code = authResp.code
            PersonalCenterActivity.setWxCode(code)
            // The error code replaces the marker, e.g. 0 on success, so later responses no longer
            // match mode 50.
            BaseApp.baseValue = authResp.errCode
        }else if(BaseApp.baseValue == 80){

            BaseApp.baseValue = resp.errCode

        }
        // This runs for every response, whether or not baseValue matched a mode.
        AppManager.getInstance().finishTop()
    }
}
