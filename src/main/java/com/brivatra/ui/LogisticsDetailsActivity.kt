/*
 * Shows one order's shipment tracking: the header is filled from the item list and tracking number
 * passed in the intent, then the tracking steps are requested by order id and added as rows.
 * Tapping the header opens the order details. Loading, success and error callbacks, all tagged 0,
 * switch the LoadSir overlay.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivatra.R
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.entity.LogisticsDetailsModel
import com.brivatra.entity.MyOrderModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.ImageLoader
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_logistics_details.*

import java.util.ArrayList
import java.util.Objects

/**
 *  物流详情
 */
@SuppressLint("Registered")
class LogisticsDetailsActivity(private val layoutId: Int= R.layout.activity_logistics_details) : BaseActivity(), View.OnClickListener {

    override fun getLayoutId() = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        include_tv_title.text=("物流详情")
        // The extra must be a list of order items; its first item supplies the picture and name
        // shown for the whole order.
        var model=intent.getSerializableExtra("model") as ArrayList<MyOrderModel.RecordsBean.OrderItemsBean>
        // productImg may hold several comma-separated URLs, and only the first is loaded, e.g.
        // "a.jpg,b.jpg" loads "a.jpg".
        ImageLoader.loadImage(activity,model[0].productImg!!.split(",")[0],img)
        var sum=0
        // Adds every item's quantity, so items with quantities 2 and 3 give "共5件商品".
        for (i in 1..model.size){
            sum += model[i-1].quantity
        }
        tv1.text = "共"+sum+"件商品"
        tv2.text = model[0].productName
        tv3.text = "物流单号："+intent.getStringExtra("logisticsNum")
        queryLogistics()
        ll_top.setOnClickListener(this)
    }
    override fun onClick(view: View?) {
        when(view!!.id){
            R.id.ll_top->{
                val bundle = Bundle()
                bundle.putInt("orderId",intent.getIntExtra("orderId",0))
                // Passes the same orderId this screen got, defaulting to 0 when absent.
                showActivity(activity,OrderDetailsActivity().javaClass,bundle)
            }
        }
    }
    /**
     * Stays null until loading starts or an error arrives, which is why the stop and error
     * handlers check it.
     */
    private var loadService: LoadService<*>? = null
    /**
     *  物流信息查询
     */
    private fun queryLogistics(){
        val api= DataManager(activity).getOrder_QueryLoginstics(intent.getIntExtra("orderId",0))
        // The tag 0 comes back as `what` in the callbacks below, which react only to 0.
        HttpUtils.post(api, this, this, 0)
    }
    override fun onSuccess(ob: JsonResult<Objects>, what: Int) {
        super.onSuccess(ob, what)
        // Builds one row per tracking step, in the order the response lists them.
        for (i in 0..(ob.data!! as LogisticsDetailsModel).data!!.size-1){
            val view = LayoutInflater.from(activity).inflate(R.layout.item_logistics_details, null)
            val tv1 = view.findViewById<TextView>(R.id.tv1)
            val tv2 = view.findViewById<TextView>(R.id.tv2)
            val img = view.findViewById<ImageView>(R.id.img)
            val view_line = view.findViewById<View>(R.id.view_line)
            tv1.text = (ob.data!! as LogisticsDetailsModel).data!![i].time
            tv2.text = (ob.data!! as LogisticsDetailsModel).data!![i].context
            // Only the first row keeps the layout's default colours; each later row gets grey
            // text, a grey arrow icon and a grey line.
            if (i!=0){
                tv1.setTextColor(resources.getColor(R.color.textColor2))
                tv2.setTextColor(resources.getColor(R.color.textColor2))
                img.setImageResource(R.mipmap.image_wlxq_jiantou_hui)
                view_line.setBackgroundResource(R.color.textColor2)
            }
            ll.addView(view)
        }
    }

    override fun onStartLoading(what: Int) {
        super.onStartLoading(what)
        // Covers the `load` view with the LoadSir overlay on a white background while the request
        // runs.
        loadService = LoadSir.getDefault().register(load)
        loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl)!!.setBackgroundResource(R.color.colorWhite)
    }

    override fun onStopLoading(what: Int) {
        super.onStopLoading(what)
        if (what==0 && loadService!=null){
            loadService!!.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, what: Int) {
        super.onCodeError(message, code, what)
        if (what==0){
            if (loadService==null){
                // An error can arrive before onStartLoading has registered the overlay, so it is
                // registered here in that case.
                loadService = LoadSir.getDefault().register(load)
            }
            loadService!!.showCallback(CustomCallback().javaClass)
            // The retry button hides the error view and sends the same query again.
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadService!!.showSuccess()
                queryLogistics()
            }
        }
    }
}
