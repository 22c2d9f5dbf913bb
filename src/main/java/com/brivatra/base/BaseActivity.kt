/*
 * Base for the app's activities. onCreate registers the instance with AppManager, initializes
 * preferences and the AppCache, locks portrait, inflates the subclass layout and colors the status
 * bar. The navigation overrides add slide or fade transitions, except around the main and login
 * screens. Back presses and the header back image close the top activity through AppManager. The
 * RequestCallback defaults react to login expiry by clearing login flags and opening
 * LoginActivity, and as a DisposableInterface the class collects Rx Disposables that onDestroy
 * disposes; subclasses supply getLayoutId and may override the empty loading callbacks.
 */
package com.brivatra.base

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.brivatra.R
import com.brivatra.app.AppCache
import com.brivatra.app.AppManager
import com.brivatra.http.DisposableInterface
import com.brivatra.http.JsonResult
import com.brivatra.ui.LoginActivity
import com.brivatra.ui.MainActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import io.reactivex.disposables.Disposable
import me.jessyan.autosize.utils.ScreenUtils
import java.util.Objects

/**
 *
 * BaseActivity
 *
 * Activity基类，封装常用功能
 */
abstract class BaseActivity() : AppCompatActivity(),RequestCallback, DisposableInterface{

    /**
     * Created in onCreate, so addDispose and removeDispose throw if they are called earlier.
     */
    private var disposables: ArrayList<Disposable>? = null


    /**
     * 当前Activity实例.
     */
    /**
     * 获取当前Activity实例.
     *
     * @return 当前Activity实例
     */
    protected var activity: Activity = this
    /**
     * Layout resource that onCreate inflates through setContentView.
     */
    protected abstract fun getLayoutId(): Int
    /**
     * Assigned in onCreate before super.onCreate, so subclasses can use it in their own onCreate
     * after calling super.
     */
    protected lateinit var mCache:AppCache

    override fun onCreate(savedInstanceState: Bundle?) {
        disposables = ArrayList<Disposable>()
        // These steps run before super.onCreate, so they are already done when fragments restored
        // by super.onCreate run their own onCreate.
        AppPreferences.initialize(activity)
        AppManager.getInstance().push(activity)
        mCache = AppCache.getInstance(this@BaseActivity)
        //设置横竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(getLayoutId())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Lets the layout extend under the status bar, which is then painted white on Lollipop
            // and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorWhite));
            try
            {
                // Looks up a private field of the decor view's class by name. Where that field
                // does not exist, the exception is caught and printed and only the public status
                // bar color applies.
                val mSemiTransparentStatusBarColor = getWindow().getDecorView().javaClass
                        .getDeclaredField("mSemiTransparentStatusBarColor");
                mSemiTransparentStatusBarColor.setAccessible(true);
                mSemiTransparentStatusBarColor.setInt(getWindow().getDecorView(), getResources().getColor(R.color.colorWhite));
            }
            catch (e: Exception) {
                e.printStackTrace();
            }
        }
        // Recolors the bar at once with textColor5, replacing the white set just above.
        setSystemBar(R.color.textColor5)
        // findViewById returns null when the subclass layout has no include_img_back view, so only
        // layouts that have it get the back handler.
        if (findViewById<ImageView>(R.id.include_img_back) != null) {
            findViewById<ImageView>(R.id.include_img_back).setOnClickListener(BackClickListener)
        }
    }
    /**
     * Repeats the block in onCreate with a color chosen by the caller. A colorRes of 0 falls back
     * to colorWhite for both the public color and the reflected field, and below KitKat the method
     * does nothing.
     */
    fun setSystemBar(colorRes:Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (colorRes == 0) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorWhite));
                } else {
                    getWindow().setStatusBarColor(getResources().getColor(colorRes));
                }
            }
            try
            {
                val mSemiTransparentStatusBarColor = getWindow().getDecorView().javaClass
                        .getDeclaredField("mSemiTransparentStatusBarColor");
                mSemiTransparentStatusBarColor.setAccessible(true);
                if (colorRes == 0) {
                    mSemiTransparentStatusBarColor.setInt(getWindow().getDecorView(), getResources().getColor(R.color.colorWhite));
                } else {
                    mSemiTransparentStatusBarColor.setInt(getWindow().getDecorView(), getResources().getColor(colorRes));
                }
            }
            catch (e:Exception) {
                e.printStackTrace();
            }
        }
    }


    /**
     * getIdentifier returns 0 when the dimension is missing, leaving result at 0. result is logged
     * beside the ScreenUtils value, and the ScreenUtils value is what the method returns.
     */
    fun getStatusBarHeight():Int {
        var result = 0;
        var resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.i("ddddddddd",result.toString()+"    "+MoneyFormatter.getDeviceInfo(activity)+"    "+ScreenUtils.getStatusBarHeight())
        return ScreenUtils.getStatusBarHeight()
    }

    /**
     * Stateless singleton shared by every instance. It finishes whichever activity AppManager
     * holds on top, not necessarily the one owning the clicked view.
     */
    private object BackClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            AppManager.getInstance().finishTop()
        }
    }

    /**
     * super runs first because overridePendingTransition only affects a transition already
     * requested. A null intent, or one with no explicit component, keeps the default animation;
     * otherwise the slide is skipped when the target is MainActivity or the caller is
     * LoginActivity.
     */
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        if (intent == null)
            return
        if (intent.getComponent() == null)
            return
        val componentName = intent.getComponent()
        if(componentName.className==MainActivity::class.java.name||this.javaClass==LoginActivity::class.java)//主页或登录页面不起动画
        {

        }
        else
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
    }

    /**
     * Same transition rule as startActivity, applied to launches that expect a result.
     */
    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        if (intent == null)
            return
        if (intent.getComponent() == null)
            return
        val componentName = intent.getComponent()
        if(componentName.className==MainActivity::class.java.name||this.javaClass==LoginActivity::class.java)//主页或登录页面不起动画
        {

        }
        else
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
    }

    /**
     * Unlike the start methods, this checks the closing activity's own class. MainActivity and
     * LoginActivity close with the default animation, and the others fade in and slide out to the
     * right.
     */
    override fun finish() {
        super.finish()
        if(this.javaClass==MainActivity::class.java||this.javaClass==LoginActivity::class.java)//主页或登录页面不起动画
        {

        } else
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right)//关闭界面动画
    }


    /**
     * If AppManager.removeActivity returns true, the activity now on top is finished as well. Each
     * collected Disposable is then disposed, and the list itself is left as it is.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (AppManager.getInstance().removeActivity(activity)) {
            AppManager.getInstance().finishTop()
        }
        if (disposables != null) {
            if (disposables!!.size > 0) {
                var i = 0
                val leng = disposables!!.size
                while (i < leng) {
                    val disposeItem = disposables!!.get(i)
                    disposeItem.dispose()
                    i++
                }
            }
        }
    }

    /**
     * 按返回键关闭当前Activity.
     *
     * @param keyCode 键盘ID
     * @param event 按键事件
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes the top activity through AppManager; other keys get the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Returning true consumes the event, so the default back handling does not run as
            // well.
            AppManager.getInstance().finishTop()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 外部跳转Activity
     *
     * @param aty 从哪个页面跳转
     * @param cls 跳转到哪个类
     */
    fun showActivity(aty: Activity, cls: Class<*>) {
        // Starts through aty, so when aty is a BaseActivity its transition rules apply.
        val intent = Intent()
        intent.setClass(aty, cls)
        aty.startActivity(intent)
    }

    /**
     * 外部跳转Activity
     *
     * @param aty 从哪个页面跳转
     * @param cls 跳转到哪个类
     */
    fun showActivity(aty: Activity, cls: Class<*>, extras: Bundle) {
        val intent = Intent()
        // Extras are copied into the intent before launch, and an empty bundle adds nothing.
        intent.putExtras(extras)
        intent.setClass(aty, cls)
        aty.startActivity(intent)
    }

    // 请求成功成功时回调
    override fun onSuccess(result: JsonResult<Objects>, code: Int) {
        // The base version does nothing beyond the finishing check; subclasses handle the result.
        if (activity.isFinishing){
            return
        }
    }


    override fun onTokenExpried(code: Int) {

        // The tokenExpired flag makes this act once. After it is set to true below, further expiry
        // callbacks do nothing while it stays true.
        if (!AppPreferences.getBoolean(PrefKeys.tokenExpiredKey(), false)) {

            // Unless the current activity is MainActivity, the top activity is finished before the
            // login screen opens.
            if (activity.javaClass != MainActivity().javaClass) {
                AppManager.getInstance().finishTop()
            }

            AppPreferences.putBoolean(PrefKeys.tokenExpiredKey(), true)
            ToastUtils.showToast("登录失效，请重新登录")
            AppPreferences.putBoolean(PrefKeys.loggedInKey(), false)
            // The launch goes through showActivity, so it follows this class's transition rules.
            showActivity(activity, LoginActivity().javaClass)
        }

    }

    // Code 10010003 登录过期
    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        // Compares the decimal text of code. Only the logged-in flag is cleared here, with no
        // toast or navigation as in onTokenExpried.
        if("10010003" == code.toString()){
            AppPreferences.putBoolean(PrefKeys.loggedInKey(), false)
        }

    }



    // 请求 终止时（成功或失败）回调
    override fun onStopLoading(code: Int) {
    }

    // 请求开始时回调
    override fun onStartLoading(code: Int) {
    }

    override fun addDispose(d: Disposable) {
        // Duplicates are kept, so a Disposable added twice is disposed twice in onDestroy.
        disposables!!.add(d)
    }

    override fun removeDispose(d: Disposable) {
        // Removes one matching entry, so a Disposable removed here is not disposed by onDestroy.
        disposables!!.remove(d)
    }
}
