/*
 * Receives WeChat payment results in the same way, passing each intent to
 * BaseApp.api.handleIntent. onResp records the error code into BaseApp.baseValue only when the
 * response is a pay command and baseValue still holds 100. Every other response leaves baseValue
 * unchanged, and the top activity is finished in all cases.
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
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 通过IWXAPI 接口中handleIntent (intent, iwxapiEventHandler)方法，进行结果回调，此方法会触发IWXAPIEventHandler的onResp、onReq。
 */
@SuppressLint("Registered")
class WXPayEntryActivity(private val layoutId: Int = R.layout.pay_result) : BaseActivity(), IWXAPIEventHandler {


    override fun getLayoutId(): Int {
        return layoutId
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        BaseApp.api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent keeps getIntent in step with the delivery now being handled.
        setIntent(intent)
        BaseApp.api.handleIntent(intent, this)
    }


    override fun onReq(req: BaseReq) {
        Log.i("xxxxxxxxxxxxxx", "WXPayEntryActivity  onReq: dssaaaa aaaaaaaaaa")
    }

    override fun onResp(resp: BaseResp) {
        Log.i("weixin", "onPayFinish, errCode = " + resp.errCode +"   ,errStr= "+resp.errStr)

        // Filtering by command type keeps non-payment replies from overwriting the shared value.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX ){

                // 100: 微信支付
                if(BaseApp.baseValue == 100){
                    // Overwriting 100 with the result means a repeated pay reply no longer matches
                    // until baseValue is set to 100 again.
                    BaseApp.baseValue = resp.errCode
                }
        }

        AppManager.getInstance().finishTop()
    }
}
