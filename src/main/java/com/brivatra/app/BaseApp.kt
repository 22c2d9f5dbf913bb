/*
 * Application subclass that sets up process-wide libraries at startup: screen-adaptation units,
 * LoadSir state pages, the WeChat API handle and the X5 web core. Its companion holds static state
 * that other screens share: the application context, the WeChat API and the pending WeChat result.
 * It also registers SmartRefreshLayout's default header and footer builders when the companion is
 * first initialized.
 */
package com.brivatra.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import com.brivatra.R
import com.brivatra.callback.CorrectCallback
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.callback.ErrorCallback
import com.brivatra.callback.ErrorFallbackCallback
import com.brivatra.callback.LoadingCallback
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.unit.Subunits

@SuppressLint("Registered")
class BaseApp : Application() {

    companion object {
        /**
         * The pending WeChat request: a screen sets its type before sending (50 login, 80 share,
         * 100 pay; 100 also means nothing pending), and WXEntryActivity or WXPayEntryActivity
         * replaces it with the response's errCode (0 success, -2 cancelled), which the screen
         * reads in onResume and sets back to 100.
         */
        var baseValue = 100
        lateinit var api: IWXAPI
        var wxAppId = "YOUR_WX_APP_ID" //微信appId
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context

        /**
         * The builders run only when a refresh layout is created, by which time onCreate has set
         * appContext. Running one earlier would throw UninitializedPropertyAccessException.
         */
        init {
            //设置全局的Header构建器
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { _, layout ->
                layout.setPrimaryColorsId(R.color.colorTransparent, R.color.textColor0)
                ClassicsHeader(appContext)
            }
            //设置全局的Footer构建器
            SmartRefreshLayout.setDefaultRefreshFooterCreator { _, _ ->
                ClassicsFooter(appContext).setDrawableSize(20f)
            }
        }
    }


    override fun onCreate() {
        super.onCreate()
        // This must be set first because the refresh builders and initWxApi both read appContext.
        appContext = applicationContext

        AutoSizeConfig
            .getInstance()// 如果你想更换副单位全局只需更改这个参数
            .unitsManager.supportSubunits = Subunits.PT

        LoadSir.beginBuilder()
            .addCallback(ErrorCallback())//添加各种状态页
            .addCallback(EmptyCallback())
            .addCallback(LoadingCallback())
            .addCallback(ErrorFallbackCallback())
            .addCallback(CustomCallback())
            .addCallback(CorrectCallback())
            .setDefaultCallback(LoadingCallback::class.java)//设置默认状态页
            .commit()

        initWxApi()
        initX5()
    }

    private fun initWxApi() {
        // The third argument turns on signature checking. api is lateinit, so any screen that
        // sends a WeChat request depends on this running first.
        api = WXAPIFactory.createWXAPI(appContext, wxAppId, true)
        // 将该app注册到微信
        api.registerApp(wxAppId)
    }

    private fun initX5() {
        // Allows the X5 core to be downloaded over mobile data as well as Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true)
        val initCallback: QbSdk.PreInitCallback = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(arg0: Boolean) {

                // arg0 reports whether the X5 web view core loaded; the result is only logged.
                Log.i("app", " onViewInitFinished is $arg0")
            }

            override fun onCoreInitFinished() {
            }
        }
        // x5内核初始化接口
        QbSdk.initX5Environment(applicationContext, initCallback)
    }
}
