/*
 * Fetches a proxy list over HTTP when the screen opens and shows it in a vertical RecyclerView,
 * with a LoadSir overlay on the load view for the loading, empty and error states. HttpUtils
 * reports back through this class's onStartLoading, onSuccess, onStopLoading and onCodeError
 * overrides, which share the loadService and proxyResult fields. An empty list leaves the
 * empty-state view in place, and an error shows a view whose text retries the request. The
 * right-hand title text opens an explanation dialog.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.AllAgentsAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.ProxyListModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import java.util.Objects

@SuppressLint("Registered")
class AllAgentsActivity(private val layoutId: Int = R.layout.activity_all_agents) : BaseActivity() {
    /**
     * Holds the last server response so that onStopLoading can decide whether to hide the overlay.
     */
    private var proxyResult: JsonResult<ArrayList<ProxyListModel>>? = null
    /**
     * Created in onStartLoading, or by onSuccess or onCodeError if it is still null, so one
     * overlay serves every state.
     */
    private var loadService: LoadService<*>? = null
    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.include_tv_title).text = "代理中心"
        findViewById<TextView>(R.id.include_tv_right).text = "代理说明"
        findViewById<View>(R.id.include_tv_right).setOnClickListener { showExclusivePopup() }
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.reverseLayout = false
        findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager
        loadProxyList()
    }

    private fun loadProxyList() {
        // Request code 0 comes back as the code argument of the callbacks, and this activity does
        // not branch on it.
        HttpUtils.post(DataManager(activity).getGetProxyList(), this, this, 0)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(ob: JsonResult<Objects>, code: Int) {
        super.onSuccess(ob, code)
        // The unchecked cast assumes the response body is a list of ProxyListModel, and the !! on
        // data makes a null list throw instead of showing the empty state.
        proxyResult = ob as JsonResult<ArrayList<ProxyListModel>>
        val proxyModels = proxyResult!!.data!!
        if (proxyModels.isEmpty()) {
            // Registers an overlay here only if none exists yet.
            if (loadService == null) loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
            loadService!!.showCallback(EmptyCallback().javaClass)
            loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_daili_null)
            loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).setText("您还没有开通代理哦")
        } else {
            // A new adapter is built on each successful load, replacing any earlier list.
            val agentsAdapter = AllAgentsAdapter(activity, proxyModels)
            findViewById<RecyclerView>(R.id.recycler).adapter = agentsAdapter
        }
    }

    override fun onStartLoading(code: Int) {
        super.onStartLoading(code)
        // Registers a fresh overlay at each load start, including retries from the error view.
        loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
        loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl).setBackgroundResource(R.color.colorWhite)
    }

    override fun onStopLoading(code: Int) {
        super.onStopLoading(code)
        // An empty result keeps its empty-state view instead of switching to the list
        if (loadService != null && proxyResult != null && proxyResult!!.data!!.size != 0) loadService!!.showSuccess()
    }

    override fun onCodeError(message: String, errorCode: Int, requestCode: Int) {
        super.onCodeError(message, errorCode, requestCode)
        if (loadService == null) loadService = LoadSir.getDefault().register(findViewById<View>(R.id.load))
        loadService!!.showCallback(CustomCallback().javaClass)
        // Tapping the error text reruns the same request.
        loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener { loadProxyList() }
    }

    private fun showExclusivePopup() {
        val dialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_exclusive_privilege)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        dialog.show()
        // The dialog's text is set in code: one agent for each district, city and province, and no
        // limit on how many agencies one person may hold.
        val tvExplanation = dialog.findView<TextView>(R.id.pop_tv2)!!
        tvExplanation.text = "每个区县，市，省有且只有一个代理。\n例如：四川省 成都市 青羊区有且只有一个代理。\n" +
                "例如：四川省 成都市有且只有一个代理。\n" +
                "例如：四川省有且只有一个代理。\n" +
                "每个人可以拥有不同区域不同等级的代理。\n" +
                "每个人拥有不同等级代理的上限不限。"
    }
}
