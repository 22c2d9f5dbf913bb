/*
 * Shows the user's membership card and a list of purchasable cards, and buys a card through WeChat
 * Pay or Alipay. onCreate fills the header from the cached login record, then requests the card
 * list. Responses arrive in onSuccess, keyed by request code: 0 for the list, 1 for a WeChat
 * order, 2 for an Alipay order. Tapping a card's button stores its id in vipId and opens a
 * payment-choice dialog whose options send request 1 or 2. WeChat results come back through
 * BaseApp.baseValue, read in onResume; Alipay results come back through payHandler; a success on
 * either path reloads the list.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.app.ActionBar
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.app.BaseApp
import com.brivatra.base.BaseActivity
import com.brivatra.callback.CustomCallback
import com.brivatra.entity.LoginModel
import com.brivatra.entity.VipCardModedl
import com.brivatra.entity.WeiXinModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.PayResult
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.brivatra.view.SelectableRoundedImageView
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.tencent.mm.opensdk.modelpay.PayReq
import kotlinx.android.synthetic.main.activity_my_member.*
import java.util.ArrayList
import java.util.Objects

@SuppressLint("Registered")
class MyMemberActivity(private val layoutId: Int=R.layout.activity_my_member) : BaseActivity() {

    /**
     * Loading overlay registered on load for the card-list request (code 0).
     */
    private  var loadService: LoadService<*>? = null
    /**
     * Overlay registered on load2 for payment-order requests; it stays in loading state after the
     * request finishes and is cleared only when a payment result or an error is handled.
     */
    private  var loadService2: LoadService<*>? = null
    /**
     * Id of the card chosen in the list; a row's button sets it before the confirm dialog opens,
     * and both order requests send it, so the dialog must follow a tap on a row.
     */
    private var vipId=0


    override fun getLayoutId(): Int {
        return this.layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Gives the top spacer the status bar's height so the content starts below it.
        val layoutParams = view_top.layoutParams
        layoutParams.height = getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility = View.VISIBLE

        // The header is filled only when a login record is cached; it is stored as JSON and parsed
        // into LoginModel.
        if(mCache.get(PrefKeys.userInfoKey())!=null)
        {
            val loginModel=Gson().fromJson(mCache.get(PrefKeys.userInfoKey()),LoginModel::class.java)

            ImageLoader.loadCroppedImage(activity,loginModel.headImgUrl,img,R.mipmap.login_logo)
            ImageLoader.loadImageWithPlaceholder(activity,loginModel.vipPicUrl,img_bg,R.mipmap.image_banner_loading)

            // An empty nickname falls back to the user name.
            tv1.text=if(loginModel.nickname=="") loginModel.userName else loginModel.nickname
            tv2.text=loginModel.vipName

            // vipId 0 is treated as no membership: the card header is hidden and the title
            // switches, though the card list can still reveal the header in onSuccess.
            if(loginModel.vipId==0)
            {
                ll_top.visibility=View.GONE
                include_tv_title.text="开通会员"
            }
            else
            {
                ll_top.visibility=View.VISIBLE
                include_tv_title.text="我的会员"

            }

        }

        loadVipCardList()
    }


    private fun loadVipCardList()
    {
        // The last argument is the request code that routes the response in onSuccess and in the
        // loading and error callbacks; 0 is the card list.
        HttpUtils.post(DataManager(activity).getGetVipCardList(),this, this,0)
    }

    private fun buyVipByWeixin()
    {
        // Orders the card in vipId with channel "WX"; the response (code 1) carries the WeChat
        // payment parameters.
        HttpUtils.post(DataManager(activity).getPay_BuyVipWX("WX",vipId),this, this,1)
    }

    private fun buyVipByAlipay()
    {
        // Orders with channel "ALIPAY"; the response (code 2) is the order string passed to the
        // Alipay SDK.
        HttpUtils.post(DataManager(activity).getPay_BuyVipZFB("ALIPAY",vipId),this, this,2)
    }

    override fun onSuccess(ob: JsonResult<Objects>, requestCode: Int) {
        super.onSuccess(ob, requestCode)
        if (requestCode == 0) {

            // Index of the card with hasBuy 1, or -1 while none has been seen; only cards after it
            // get a row.
            var myCardIndex=-1
            ll.removeAllViews()

            var list=ob.data!! as ArrayList<VipCardModedl>

            // Example with three cards where the second is bought: i=0 adds a row; i=1 sets
            // myCardIndex to 1 and clears that row; i=2 adds an upgrade row. If the bought card is
            // last, the list and tv4 are hidden instead.
            for(i in list.indices)
            {
                if(list[i].hasBuy==1)
                {
                    myCardIndex=i
                    ll_top.visibility=View.VISIBLE
                    include_tv_title.text="我的会员"
                    ImageLoader.loadImageWithPlaceholder(activity,list[i].picUrl!!,img_bg,R.mipmap.image_banner_loading)
                    tv2.text=list[i].name
                    tv3.text=list[i].description

                    ll.removeAllViews()

                    if(i==list.size-1)
                    {
                        ll.visibility=View.GONE
                        tv4.visibility=View.GONE
                    }
                }

                if(i>myCardIndex)
                {
                    var view=LayoutInflater.from(activity).inflate(R.layout.item_my_member,null)
                    var txt1=view.findViewById<TextView>(R.id.item_tv1)
                    var txt2=view.findViewById<TextView>(R.id.item_tv2)
                    var txt3=view.findViewById<TextView>(R.id.item_tv3)
                    var txt4=view.findViewById<TextView>(R.id.item_tv4)
                    var img=view.findViewById<SelectableRoundedImageView>(R.id.item_img)

                    txt1.text=list[i].name
                    // The amount is divided by 100 for display, e.g. 3000 shows as 30.
                    txt2.text="仅需${list[i].amount/100}元"
                    // The button text depends on whether an earlier card was found bought.
                    txt3.text=if(myCardIndex==-1) "立即开通" else "升级${list[i].name}"

                    ImageLoader.loadImageWithPlaceholder(activity,list[i].picUrl!!,img,R.mipmap.image_banner_loading)

                    // Each row's listener captures its own index i, so a tap stores that row's
                    // card id.
                    txt3.setOnClickListener {
                        vipId=list[i].id
                        showConfirmOrderPopup()
                    }

                    txt4.setOnClickListener {
                        showPrivilegePopup(list[i].description!!)
                    }

                    ll.addView(view)
                }
            }
        }
        else if (requestCode==1){

            // ob.data is cast to the type the request code implies; a payload of another type
            // would throw here.
            launchWeixinPay(ob.data!! as WeiXinModel)
        }
        else if (requestCode==2){

            launchAlipayPay(ob.data!! as String)
        }

    }

    override fun onStartLoading(requestCode: Int) {
        super.onStartLoading(requestCode)

        // Code 0 covers the page area load; payment requests use load2.
        if(requestCode==0)
        {
            loadService = LoadSir.getDefault().register(load);
            loadService!!.loadLayout.findViewById<RelativeLayout>(R.id.load_rl) .setBackgroundResource(R.color.colorWhite)
        }
        else loadService2 = LoadSir.getDefault().register(load2);
    }

    override fun onStopLoading(requestCode: Int) {
        super.onStopLoading(requestCode)

        // Only the list overlay is cleared here; loadService2 is left to the payment result
        // handlers.
        if(requestCode==0&&loadService!=null)
            loadService!!.showSuccess();
    }

    override fun onCodeError(message: String, errorCode: Int, requestCode: Int) {
        super.onCodeError(message, errorCode, requestCode)

        if(requestCode==1||requestCode==2&&loadService2!=null) loadService2!!.showSuccess()

        // A failed list load shows CustomCallback with a retry on custom_tv, registering the
        // overlay first if it is still null; payment errors show the message as a toast.
        if(requestCode==0){
            if(loadService==null) loadService = LoadSir.getDefault().register(load);
            loadService!!.showCallback(CustomCallback().javaClass)
            loadService!!.loadLayout.findViewById<TextView>(R.id.custom_tv).setOnClickListener {
                loadVipCardList()
            }
        }
        else  ToastUtils.showToast(message)
    }

    private fun showPrivilegePopup(description:String) {
        val customDialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_exclusive_privilege)
                .setPadding2(0,0,0,0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()

        customDialog.show()
        // Views are looked up after show(); the title and the card's description fill the dialog.
        customDialog.findView<TextView>(R.id.pop_tv1)!!.text="专属特权"
        customDialog.findView<TextView>(R.id.pop_tv2)!!.text=description


    }

    private fun showConfirmOrderPopup()
    {
        val customDialog = CustomDialog.Builder(activity)
                .setContentLayout(R.layout.pop_confirm_order)
                .setPadding2(0,0,0,0)
                .setGravity(Gravity.BOTTOM)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()

        customDialog.show()
        // pop_ll1 is hidden, leaving pop_ll2 for WeChat and pop_ll3 for Alipay; each dismisses the
        // dialog first and then sends its order request.
        customDialog.findView<LinearLayout>(R.id.pop_ll1)!!.visibility=View.GONE

        customDialog.findView<LinearLayout>(R.id.pop_ll2)!!.setOnClickListener {
            customDialog.dismissSafely()
            buyVipByWeixin()
        }
        customDialog.findView<LinearLayout>(R.id.pop_ll3)!!.setOnClickListener {
            customDialog.dismissSafely()
            buyVipByAlipay()
        }

        customDialog.findView<ImageView>(R.id.pop_img)!!.setOnClickListener {
            customDialog.dismissSafely()
        }

    }

    private fun launchWeixinPay(weiXinModel: WeiXinModel)
    {
        // 100 marks that no WeChat result is pending; onResume acts only when the value differs
        // from it.
        BaseApp.baseValue=100
        var request=PayReq()
        request.appId=weiXinModel.appid
        request.partnerId=weiXinModel.partnerid
        request.prepayId=weiXinModel.prepayid
        request.nonceStr=weiXinModel.noncestr
        request.timeStamp=weiXinModel.timestamp
        request.packageValue=weiXinModel.packageX
        request.sign=weiXinModel.sign
        // Hands the request to the app-wide WeChat API object; the outcome is read later in
        // onResume.
        BaseApp.api.sendReq(request)
    }

    override fun onResume() {
        super.onResume()

        // 0 is shown as success and reloads the list, -2 as cancel, any other value as failure; in
        // each case the payment overlay is cleared and baseValue is reset to 100 so the same
        // outcome is not handled twice.
        if(BaseApp.baseValue!=100){

            if(BaseApp.baseValue==0){
                loadService2?.showSuccess()
                ToastUtils.showToast("支付成功")
                loadVipCardList()
            }
            else  if(BaseApp.baseValue==-2){
                loadService2?.showSuccess()
                ToastUtils.showToast("取消支付")
            }
            else{
                loadService2?.showSuccess()
                ToastUtils.showToast("支付失败")
            }

            BaseApp.baseValue=100
        }
    }


    private fun launchAlipayPay(payInfo: String){
        // payV2 returns its result synchronously, so it runs on a new thread and posts the result
        // map to payHandler with what set to 100.
        val payRunnable = Runnable {
            // 构造PayTask 对象
            val payTask = PayTask(activity)
            // 调用支付接口，获取支付结果
            val result = payTask.payV2(payInfo, true)
            Log.i("msp", result.toString())

            val msg = Message()
            msg.what = 100
            msg.obj = result
            payHandler.sendMessage(msg)
        }
        // 在子线程中发起支付
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    @SuppressLint("HandlerLeak")
    private val payHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {

                100->{
                    // msg.obj is the map payV2 returned; PayResult parses it into resultStatus.
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    payResult.parseResult()
                    val resultStatus: String = payResult.resultStatus
                    // Only the status "9000" counts as success and reloads the list; any other
                    // status shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        loadService2?.showSuccess()
                        ToastUtils.showToast("支付成功")
                        loadVipCardList()
                    } else {
                        loadService2?.showSuccess()
                        ToastUtils.showToast("支付失败")
                    }
                }
            }
        }
    }
}
