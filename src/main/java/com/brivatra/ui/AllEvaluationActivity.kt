/*
 * Shows a product's reviews in a paged, pull-to-refresh list, filtered by one of seven category
 * tabs. Both the refresh gesture and a tab click go through onRefresh, which resets the page to 1
 * before loadComments posts the request. onSuccess then decides whether more pages exist, and
 * either replaces or appends rows in the records list that the adapter shares. onStopLoading and
 * onCodeError close the refresh and load-more indicators. LoadSir is registered on R.id.load only
 * when an empty or retry state is first needed, and is reused after that.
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
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.AllEvaluationAdapter
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.AllEvaluationModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.ImageLoader
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import java.util.Objects

@SuppressLint("Registered")
class AllEvaluationActivity(private val layoutId: Int = R.layout.activity_all_evaluation) : BaseActivity() {
    private var adapter: AllEvaluationAdapter? = null
    private var loadService: LoadService<*>? = null
    private lateinit var tvs: Array<TextView>
    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * Created on the first success and kept for the screen's lifetime, because the adapter holds
     * this same list and only gets notifyDataSetChanged after edits.
     */
    private var records: ArrayList<AllEvaluationModel.RecordsBean>? = null//评价列表数据
    private var type = "ALL"//评价分类
    private var page = 1//页码
    /**
     * Each position here matches the same position in tvs, so a tab's index picks its filter value
     * and the incoming type picks the tab to highlight.
     */
    private var types: Array<String> = arrayOf("ALL", "HASPIC", "FIVESTAR", "FOURSTAR", "THREESTAR", "TWOSTAR", "ONESTAR")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = findViewById<TextView>(R.id.include_tv_title)
        title.text = "全部评价"
        // The starting filter comes from the launching intent and is expected to be one of the
        // values in types.
        type = intent.getStringExtra("type")
        tvs = arrayOf<TextView>(
                findViewById(R.id.tv01), findViewById(R.id.tv02),
                findViewById(R.id.tv03), findViewById(R.id.tv04),
                findViewById(R.id.tv05), findViewById(R.id.tv06),
                findViewById(R.id.tv07))
        val manager = LinearLayoutManager(activity)
        manager.orientation = LinearLayoutManager.VERTICAL
        manager.reverseLayout = false
        val recyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = manager
        //刷新控件
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Pull-down loads page 1 again; pull-up requests the next page, and onSuccess appends it
        // to the existing rows.
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                loadComments()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                page++
                loadComments()
            }

        })

        // Starts the first load, which runs onRefresh and so sets page to 1.
        refreshLayout.autoRefresh()

        tvs.forEach {
            it.setTextColor(resources.getColor(R.color.textColor0))
            it.setBackgroundResource(R.drawable.round20_colormain_tr)
        }
        // Highlights only the tab whose value equals the starting type; the others keep the
        // unselected style set just above.
        for ((index, type1) in types.withIndex()) {
            if (type1 == type) {

                tvs[index].setTextColor(resources.getColor(R.color.colorWhite));
                tvs[index].setBackgroundResource(R.drawable.round20_colormain);
            }

        }
        for ((index, tvsitem) in tvs.withIndex()) {
            // A tab click changes the filter and then auto-refreshes, so page resets to 1 and the
            // old rows are cleared when the new first page arrives.
            tvsitem.setOnClickListener {
                type = types[index]
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
                tvs.forEach {
                    it.setTextColor(resources.getColor(R.color.textColor0))
                    it.setBackgroundResource(R.drawable.round20_colormain_tr)
                }
                tvs[index].setTextColor(resources.getColor(R.color.colorWhite))
                tvs[index].setBackgroundResource(R.drawable.round20_colormain)
            }
        }
    }

    /**
     * Requests 20 reviews per page for the intent's productId, which falls back to 0. The last
     * argument 0 comes back as code or what in the callbacks, and that is how they recognise this
     * request.
     */
    private fun loadComments() = HttpUtils.post(DataManager(activity).getCommentsByProductId(20,
            page, intent.getIntExtra("productId", 0)
            , type), this, this, 0)


    @SuppressLint("SetTextI18n")
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(ob: JsonResult<Objects>, code: Int) {
        super.onSuccess(ob, code)
        //判断刷新控件状态
        if ((ob.data as AllEvaluationModel).total % 20 == 0) {
            if ((ob.data as AllEvaluationModel).total / 20 == page) {
                //最后一页
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            } else {
                //还有下一页
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            }
        } else {
            //还有下一页
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        }
        // Overrides the check above: a page shorter than 20, such as 5 rows on page 3, always ends
        // paging.
        if ((ob.data as AllEvaluationModel).records!!.size < 20) {
            //最后一页
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        }
        //初始化评价列表数据
        if (records == null) {
            records = ArrayList()
        }
        // On page 1 the old rows are dropped. An empty first page shows the empty state and
        // returns before the adapter is created or the list is appended.
        if (page == 1) {
            records?.clear()
            if ((ob.data as AllEvaluationModel).records!!.isEmpty()) {
                loadService = loadService ?: LoadSir.getDefault().register(findViewById<View>(R.id.load))
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mypj)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "该商品暂时没有评价哦"
                adapter?.notifyDataSetChanged()
                return
            }
        }
        if ((ob.data as AllEvaluationModel).records!!.size != 0)
            records?.addAll((ob.data as AllEvaluationModel).records!!)


        //刷新评价列表
        if (adapter == null) {
            // The adapter gets the records list itself, so later addAll or clear calls only need a
            // notify.
            adapter = AllEvaluationAdapter(activity, records!!)
            findViewById<RecyclerView>(R.id.recycler).adapter = adapter
            adapter?.setOnItemClickListener(object : AllEvaluationAdapter.OnItemClickListener {
                override fun onItemClick(img: String) {
                    //图片点击事件
                    showBigImage(img)
                }
            })
        } else {
            adapter?.notifyDataSetChanged()
        }


    }

    override fun onStartLoading(code: Int) {
        super.onStartLoading(code)
    }

    /**
     * For this screen's request, the loading view is switched back to content only when rows
     * exist, so an empty state shown by onSuccess stays visible. Both indicators are then
     * finished, whichever gesture started the load.
     */
    override fun onStopLoading(code: Int) {
        super.onStopLoading(code)
        if (findViewById<View>(R.id.refreshLayout) != null) {
            if (code == 0) {
                if (loadService != null && records != null) {
                    if (records?.size != 0) {
                        loadService!!.showSuccess()
                    }
                }
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        }
    }

    /**
     * A failed load for this request shows the empty state, clears any rows already shown, and
     * re-enables load-more so the user can try again.
     */
    override fun onCodeError(message: String, code: Int, what: Int) {
        super.onCodeError(message, code, what)
        if (findViewById<View>(R.id.refreshLayout) != null) {
            if (what == 0) {
                if (loadService != null) {
                    loadService!!.showSuccess()
                }
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()

                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
                loadService = loadService ?: LoadSir.getDefault().register(findViewById<View>(R.id.load))
                loadService!!.showCallback(EmptyCallback().javaClass)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_mypj)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).text = "该商品暂时没有评价哦"
                if (adapter != null) {
                    records?.clear()
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
        // For code 100000, the custom callback is shown instead. Tapping custom_tv hides it and
        // auto-refreshes, which reloads from page 1.
        if (code == 100000) {
            loadService = loadService ?: LoadSir.getDefault().register(findViewById<View>(R.id.load))
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
            }


        }
    }

    /**
     * Opens the tapped image in a full-screen dialog that closes on an outside touch or on a tap
     * on the image.
     */
    private fun showBigImage(imageUrl: String) {
        val dailog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.item_banner)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelOnTouchOutside(true).create()
        dailog.show()
        val imageView = dailog.findView<ImageView>(R.id.image_view)!!
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        ImageLoader.loadImage(activity, imageUrl, imageView)
        imageView.setOnClickListener(DismissClickListener(dailog))
    }

}
