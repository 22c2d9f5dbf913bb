/*
 * Shows the user's shipping addresses in a paged, pull-to-refresh list, where a row can be
 * returned to the caller, opened for editing or deleted. Requests go through HttpUtils.post with
 * this activity as the callback and a type tag: 0 for a list page and 1 for a delete.
 * onStartLoading, onSuccess, onStopLoading and onCodeError all branch on that tag. The records
 * list backs the adapter: page 1 replaces its contents, later pages append to it, and a successful
 * delete removes the row at the saved position. Empty and custom states are drawn by a LoadSir
 * service that is registered on R.id.load the first time one is needed.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.adapter.ShippingAddressAdapter
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.callback.EmptyCallback
import com.brivatra.entity.ShippingAddressModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import java.io.Serializable
import java.util.Objects

/**
 * 收货地址列表
 * */
@SuppressLint("Registered")
class ShippingAddressActivity(private val layoutId: Int = R.layout.activity_shipping_address) : BaseActivity(), View.OnClickListener {
    /**
     * Null until the first empty or custom state needs it, then registered on R.id.load and
     * reused.
     */
    private var loadService: LoadService<*>? = null
    /**
     * Registered on R.id.load2 at the start of each non-list request and cleared with showSuccess
     * when that request stops.
     */
    private var loadServiceSecond: LoadService<*>? = null
    /**
     * 1-based page sent with each list request. onRefresh sets it to 1, onLoadMore raises it, and
     * a failed list request lowers it again.
     */
    private var pageIndex: Int = 1
    /**
     * Created from the first successful list response and then reused. It holds the same records
     * instance, so later changes only need notifyDataSetChanged.
     */
    private var adapter: ShippingAddressAdapter? = null
    /**
     * The adapter's item callbacks index into this list by row position.
     */
    private var records: ArrayList<ShippingAddressModel.RecordsBean>? = null
    /**
     * Set by onDelete before deleteAddress reads it to build the request, and read again when the
     * delete succeeds to remove the same row.
     */
    private var position = 0//记录列表item位置，用以删除

    /**
     * Returns the layout given to the constructor, which is activity_shipping_address by default.
     */
    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so the title row sits below the status
        // bar.
        var view_top: View = findViewById(R.id.view_top)
        var params: ViewGroup.LayoutParams = view_top.layoutParams
        params.height = getStatusBarHeight()
        view_top.layoutParams = params
        view_top.visibility = View.VISIBLE
        findViewById<TextView>(R.id.include_tv_title).text = "收货地址"
        val tvRight: TextView = findViewById<TextView>(R.id.include_tv_right)
        tvRight.text = "添加新地址"
        // The activity handles this click in onClick, which opens AddShippingAddressActivity with
        // no bundle.
        tvRight.setOnClickListener(this)

        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        linearLayoutManager.reverseLayout = false
        val recyclerView: RecyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = linearLayoutManager
        //刷新加载
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The onLoadMore callback moves to the next page and the onRefresh callback resets to page 1 before
                // requesting.
                pageIndex++
                requestAddressList()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageIndex = 1
                requestAddressList()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        //结束当前刷新状态并重新刷新列表
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
        // autoRefresh fires onRefresh, so each resume reloads from page 1. This includes coming
        // back from the add or edit screen.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.include_tv_right -> {
                showActivity(activity, AddShippingAddressActivity::class.java)
            }
        }
    }

    /**
     * Type 0 is a list page and type 1 a finished delete. Both casts assume that a list response
     * carries a ShippingAddressModel.
     */
    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super.onSuccess(ob, type)
        if (type == 0) {
            // The page size is 20, the same limit requestAddressList sends. For example, total 40
            // with pageIndex 2 gives 40 % 20 == 0 and 40 / 20 == 2, so setEnableLoadMore(false) is called. Total
            // 45 goes to setEnableLoadMore(true) here.
            if ((ob.data as ShippingAddressModel).total % 20 == 0) {//刚好是20的倍数
                if ((ob.data as ShippingAddressModel).total / 20 == pageIndex) {//已经是最后一页
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
                }
            } else {//不是20的倍数
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            }
            // This runs after the total check and overrides it. A page shorter than 20 rows, such
            // as the 5 left of total 45, always ends with setEnableLoadMore(false).
            if ((ob.data as ShippingAddressModel).records!!.size < 20) {//如果拿到的数据小于limit，那么就是最后一页了
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            }

            if (records == null) {
                records = ArrayList()
            }
            // On page 1 the old rows are dropped first. If page 1 is empty, the empty state is
            // shown and the method returns before the adapter is touched.
            if (pageIndex == 1) {//第一页数据
                records!!.clear()//清除list，准备装载新数据
                if ((ob.data as ShippingAddressModel).records!!.isEmpty()) {//判断是否为空
                    if (loadService == null) {
                        loadService = LoadSir.getDefault().register(findViewById(R.id.load))
                    }
                    loadService!!.showCallback(EmptyCallback::class.java)
                    loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_shdd_mydd)
                    loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).setText("您还没有添加任何地址哦")
                    return
                }

            }
            // A later page that comes back empty adds nothing, and load-more has already been
            // turned off above.
            if ((ob.data as ShippingAddressModel).records!!.size != 0) {//加载更多请求的数据
                records!!.addAll((ob.data as ShippingAddressModel).records!!)
            }

            if (adapter == null) {
                adapter = ShippingAddressAdapter(activity.applicationContext, records!!)
                findViewById<RecyclerView>(R.id.recycler).adapter = adapter
                adapter!!.setOnItemClickListener(object : ShippingAddressAdapter.OnShippingAddressActionListener {
                    override fun onItemClick(position: Int) {
                        // A tap returns the address only when the launching intent has "type" set
                        // to 1. The row goes back in that intent with result code 10001, and the
                        // top activity is finished.
                        if (intent.getIntExtra("type", 0) == 1) {
                            intent.putExtra("address", records!![position] as Serializable)
                            setResult(10001, intent)
                            AppManager.getInstance().finishTop()
                        }
                    }

                    // Opens AddShippingAddressActivity with this row's model under "model". Since
                    // onResume refreshes the list, any change shows up on return.
                    override fun onSetDefault(position: Int) {
                        val bundle = Bundle()
                        bundle.putSerializable("model", records!![position] as Serializable)
                        showActivity(activity, AddShippingAddressActivity::class.java, bundle)
                    }

                    override fun onDelete(position: Int) {
                        this@ShippingAddressActivity.position = position
                        // A row whose isDefault is 1 is refused with a toast. Any other row is
                        // sent to deleteAddress.
                        if (records!![position].isDefault == 1) {
                            ToastUtils.showToast("默认地址不能删除")
                        } else {
                            deleteAddress()
                        }
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
            }
        } else if (type == 1) {
            // Removes the row saved by onDelete. If the list becomes empty, the same empty state
            // as an empty first page is shown.
            ToastUtils.showToast("删除成功")
            records!!.removeAt(position)
            adapter!!.notifyDataSetChanged()
            if (records!!.size == 0) {
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(findViewById(R.id.load))
                }
                loadService!!.showCallback(EmptyCallback::class.java)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_shdd_mydd)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).setText("您还没有添加任何地址哦")
            }
        }
    }

    override fun onStartLoading(type: Int) {
        super.onStartLoading(type)
        // Only non-list requests get this overlay. List loads show progress through the refresh
        // header instead.
        if (type != 0) {
            loadServiceSecond = LoadSir.getDefault().register(findViewById(R.id.load2))
        }

    }

    private fun requestAddressList() {
        val dataManager = DataManager(activity)
        // Asks for 20 rows of pageIndex under tag 0, so the reply arrives in the type 0 branches.
        HttpUtils.post(dataManager.getUser_AddressList(20, pageIndex), this, this, 0)
    }

    private fun deleteAddress() {
        val dataManager = DataManager(activity)
        // Builds the request from the saved row's id and receiverPhone under tag 1, so success
        // removes that row in the type 1 branch.
        HttpUtils.post(dataManager.getUser_EditAddress(records!![position].id, 0, 1, "", "", records!![position].receiverPhone!!,
                "", "", "", "", "", ""), this, this, 1)
    }

    override fun onStopLoading(type: Int) {
        super.onStopLoading(type)
        // After a list request, the overlay is cleared only if rows exist, so an empty state set
        // in onSuccess stays visible. Both indicators are then stopped.
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null && type == 0) {
            if (loadService != null && records != null) {
                if (records!!.size != 0) {
                    loadService!!.showSuccess()
                }
            }
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        }
        if (type != 0) {
            if (loadServiceSecond != null) {
                loadServiceSecond!!.showSuccess()
            }
        }

    }

    override fun onCodeError(message: String, code: Int, type: Int) {
        super.onCodeError(message, code, type)
        if (findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null && type == 0) {
            // The failed page is asked for again by the next load-more.
            if (pageIndex > 1) pageIndex--
            if (loadService != null) {
                // Clears any overlay first. The empty state below is put back only when there are
                // no rows.
                loadService!!.showSuccess()
            }
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            // Load-more is turned back on so the next pull asks for the failed page again.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
            //显示空状态, 只在没有地址时
            if (records.isNullOrEmpty()) {
                if (loadService == null) {
                    loadService = LoadSir.getDefault().register(findViewById(R.id.load))
                }
                loadService!!.showCallback(EmptyCallback::class.java)
                loadService!!.loadLayout.findViewById<ImageView>(R.id.empty_img).setImageResource(R.mipmap.image_shdd_mydd)
                loadService!!.loadLayout.findViewById<TextView>(R.id.empty_tv).setText("您还没有添加任何地址哦")
            }
        }
        // For code 100000 the custom page is shown. Tapping custom_tv hides it and calls autoRefresh(), the
        // same call onResume makes.
        if (code == 100000) {
            if (loadService == null) {
                loadService = LoadSir.getDefault().register(findViewById(R.id.load))
            }
            loadService!!.showCallback(CustomCallback::class.java)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    loadService!!.showSuccess()
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
                }

            })
        }
        // Failures of non-list requests show the message as a toast. Failures of list requests are
        // shown through the list and empty states above.
        if (type != 0) {
            ToastUtils.showToast(message)
        }
    }
}
