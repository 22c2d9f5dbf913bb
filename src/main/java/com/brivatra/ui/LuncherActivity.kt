/*
 * Shows a splash screen with a transparent system bar. After two seconds it opens either the guide
 * screen, on first launch only, or the main screen, then finishes the top activity.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler

import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.PrefKeys

/**
 *  闪屏
 */
@SuppressLint("Registered")
class LuncherActivity(private val layoutId: Int= R.layout.activity_luncher) : BaseActivity() {
    override fun getLayoutId()=layoutId
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSystemBar(R.color.colorTransparent)
        //延迟两秒后加入到导航页或者首页
        val handler: Handler? = Handler()
        handler?.postDelayed({
            // When the activity is already finishing at that point, no screen is opened.
            if (activity.isFinishing)
                return@postDelayed
            // An unwritten flag reads as 0, and writing 1 first sends every later launch to
            // MainActivity.
            if (AppPreferences.getInt(PrefKeys.getFirstKey(),0) == 0){
                AppPreferences.putInt(PrefKeys.getFirstKey(),1)
                showActivity(activity,YinDaoActivity::class.java)
                AppManager.getInstance().finishTop()
            }else{
                showActivity(activity,MainActivity::class.java)
                AppManager.getInstance().finishTop()
            }
        },2000)
    }
}
