/*
 * Base for the app's fragments. onCreate captures the host activity and its AppCache, and
 * onCreateView initializes preferences with the application and inflates the subclass layout. It
 * repeats BaseActivity's request-callback defaults, clearing login flags and opening LoginActivity
 * on expiry, and collects Rx Disposables that onDestroy disposes. findViewCached memoizes view
 * lookups in a map that onDestroyView clears.
 */
package com.brivatra.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivatra.app.AppCache
import com.brivatra.app.AppManager
import com.brivatra.http.DisposableInterface
import com.brivatra.http.JsonResult
import com.brivatra.ui.LoginActivity
import com.brivatra.ui.MainActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import io.reactivex.disposables.Disposable
import java.util.Objects

/**
 *
 * BaseFragment
 *
 * Fragment基类，封装常用功能
 */
abstract class BaseFragment : Fragment(), RequestCallback, DisposableInterface {
    /**
     * Created in onCreate, so addDispose and removeDispose throw if they are called earlier.
     */
    private var disposables: ArrayList<Disposable>? = null
    /**
     * Host captured in onCreate. It is null before then, and the !! uses in the callbacks would
     * throw.
     */
    private var activity: Activity? = null
    protected var cache:AppCache? = null
        private set

    protected fun getAttachedActivity(): Activity? {
        return activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity()
        // activity!! throws if getActivity returned null when onCreate ran.
        cache = AppCache.getInstance(activity!!)
        disposables = ArrayList<Disposable>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppPreferences.initialize(getActivity()!!.getApplication())
        // Inflated without a parent, so the root's XML layout parameters are not applied; the
        // fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutId(), null)
    }

    protected abstract fun getLayoutId(): Int

    /** The fragment's view; only valid between onCreateView and onDestroyView. */
    fun requireView(): View = view!!

    /**
     * 外部跳转Activity
     *
     * @param activity 从哪个页面跳转
     * @param cls 跳转到哪个类
     */
    fun showActivity(activity: Activity?, cls: Class<*>) {
        val intent = Intent()
        intent.setClass(activity, cls)
        // The !! throws on a null activity. Starting through the activity lets a BaseActivity host
        // apply its transitions.
        activity!!.startActivity(intent)
    }

    /**
     * 外部跳转Activity
     *
     * @param activity 从哪个页面跳转
     * @param cls 跳转到哪个类
     */
    fun showActivityWithExtras(activity: Activity?, cls: Class<*>, extras: Bundle) {
        val intent = Intent()
        intent.putExtras(extras)
        intent.setClass(activity, cls)
        activity!!.startActivity(intent)
    }

    // 请求成功成功时回调
    override fun onSuccess(result: JsonResult<Objects>, code: Int) {
        // Does nothing beyond the finishing check; subclasses handle the result.
        if (activity!!.isFinishing){
            return
        }
    }


    // Code 10010003 登录过期
    override fun onCodeError(message: String, code: Int, requestCode: Int) {
        // Only clears the logged-in flag; it neither navigates nor shows a toast.
        if("10010003" == code.toString()){
            AppPreferences.putBoolean(PrefKeys.loggedInKey(), false)

        }
    }

    override fun onTokenExpried(code: Int) {

        // Acts only while the tokenExpired flag is false and then sets it, so several expiring
        // requests give one toast and one login screen while the flag stays true.
        if (!AppPreferences.getBoolean(PrefKeys.tokenExpiredKey(), false)) {


            if (activity!!.javaClass != MainActivity().javaClass) {
                AppManager.getInstance().finishTop()
            }

            AppPreferences.putBoolean(PrefKeys.tokenExpiredKey(), true)
            ToastUtils.showToast("登录失效，请重新登录")
            AppPreferences.putBoolean(PrefKeys.loggedInKey(), false)
            showActivity(activity, LoginActivity().javaClass)
        }

    }


    // 请求终止时（成功或失败）回调
    override fun onStopLoading(code: Int) {
    }

    // 请求开始时回调
    override fun onStartLoading(code: Int) {
    }

    override fun addDispose(d: Disposable) {
        disposables!!.add(d)
    }

    override fun removeDispose(d: Disposable) {
        disposables!!.remove(d)
    }

    override fun onDestroy() {
        // Disposes each collected Disposable, and the list is not cleared.
        super.onDestroy()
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

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Creates the map on first use. A cached non-null view is returned directly. Otherwise the
     * method searches getView, returns null without caching when no view exists yet, and stores
     * the lookup result; a stored null is looked up again on every call, because it counts as a
     * miss.
     */
    fun findViewCached(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![viewId]
        if (view == null) {
            view = getView() ?: return null
            view = view.findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the hierarchy being destroyed, so they are dropped before a later
        // onCreateView builds a new one.
        clearViewCache()
    }
}
