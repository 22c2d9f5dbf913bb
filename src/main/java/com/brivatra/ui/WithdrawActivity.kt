/*
 * Runs a withdrawal screen in two modes picked by the "type" extra: a form that takes a
 * WalletModel, and a result screen that only shows an amount. In form mode a text watcher caps the
 * entered whole-yuan amount at today's limit, and the next button checks the minimum and maximum
 * before opening a password dialog. A six-digit password from that dialog is stored in payPassword
 * and then sent with the channel tag and the amount in cents. On success the activity opens a new
 * instance of itself in type 1 with the amount and finishes the top activity, while a server error
 * code reopens the dialog.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity
import com.brivatra.entity.WalletModel
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import kotlinx.android.synthetic.main.activity_withdraw.*
import java.util.Objects

@SuppressLint("Registered")
class WithdrawActivity(private val layoutId: Int=R.layout.activity_withdraw) : BaseActivity(),View.OnClickListener{
    /**
     * The layout comes from the constructor default, so the system's no-argument instantiation
     * always gets activity_withdraw.
     */
    override fun getLayoutId() = layoutId
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes the top spacer to the status bar height so the title row sits below it.
        val layoutParams = view_top.layoutParams
        layoutParams.height=getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility=View.VISIBLE

        include_tv_title.text="提现"
        include_tv_right.text="提现记录"

        // Tag 1 is the same value ll2 sets for 支付宝, so that method is preselected. The tag is sent
        // to the server as the withdraw channel: 2 for 微信, 1 for 支付宝.
        tv1.tag=1
        // Type 1 is the result screen: it hides the form block and shows the "xb" string as the
        // amount, and it never reads walletModel.
        if (intent.getIntExtra("type",0)==1){
            ll01.visibility=View.GONE
            ll02.visibility=View.VISIBLE
            tv.text="¥"+intent.getStringExtra("xb")
        }else{
            // Wallet amounts are in cents, and the integer division by 100 drops the fraction, so
            // 5050 shows as 50.
            walletModel=intent.getSerializableExtra("model") as WalletModel
            tv2.text="今日可提现余额¥"+walletModel!!.todayCanWithdrawAmount/100
            tv3.text="1.每次最小可提现"+walletModel!!.minWithdrawAmount/100+"现金，每天最高可提现"+walletModel!!.maxWithdrawAmount/100+"现金"

            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Any entry worth more than today's limit is replaced by the limit. For example,
                // with a limit of 5000 cents, typing 60 gives 6000 > 5000, so the text becomes
                // "50". The replacement re-enters this watcher, but 50*100 is not above 5000, so
                // it stops there.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (et.text.toString().length>0){
                        if (et.text.toString().toInt() *100>walletModel!!.todayCanWithdrawAmount){
                            et.setText((walletModel!!.todayCanWithdrawAmount/100).toString())
                            // Puts the cursor at the end after the text is replaced.
                            et.setSelection(et.text.length)
                            MoneyFormatter.hideKeyboard(activity,et)
                        }
                    }

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })

        }



        // The clickable span runs from length-11 to length-1. It covers the bracketed rule title
        // and leaves out the trailing space.
        val ssb = SpannableString("2.您申请提现的金额和实际到账的金额有一定的差别，详细计算规则请查看《用户提现规则计算》 ")
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(activity, WebViewActivity().javaClass).apply {
                    putExtra("title","用户提现规则计算")
                    putExtra("url", "http://www.appsite.example/Agreementwithdrawal")
                })
            }

            // Draws the link in the normal text colour with no underline, so it differs from plain
            // text only by being tappable.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setColor(resources.getColor(R.color.textColor9))
                ds.bgColor = resources.getColor(R.color.colorBackground)
                ds.isUnderlineText = false
            }

        }, ssb.length - 11, ssb.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tv4.text=ssb
        // LinkMovementMethod is needed for the ClickableSpan to get taps.
        tv4.movementMethod = LinkMovementMethod.getInstance()


        include_tv_right.setOnClickListener(this)
        view_bg.setOnClickListener(this)
        ll1.setOnClickListener(this)
        ll2.setOnClickListener(this)
        rl.setOnClickListener(this)
        bt_next.setOnClickListener(this)
        bt_next1.setOnClickListener(this)

    }
    private var walletModel:WalletModel?=null

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.bt_next ->{
                // On the result screen this button just closes the top activity.
                AppManager.getInstance().finishTop()
            }
            R.id.bt_next1->{

                if (et.text.isNotEmpty()){

                    // The minimum is checked first, then today's limit. Each failure shows a toast
                    // and returns before the dialog opens.
                    if (et.text.toString().toInt()*100<walletModel!!.minWithdrawAmount){
                        ToastUtils.showToast("您的提现额度没有达到最低提现金额")
                        return
                    }
                    if (et.text.toString().toInt()*100>walletModel!!.todayCanWithdrawAmount){
                        ToastUtils.showToast("您的余额不足")
                        return
                    }
                    showPasswordPopup()
                }else{
                    ToastUtils.showToast("请输入提现金额")
                }

            }
            R.id.include_tv_right ->{
                showActivity(activity,WithdrawalsRecordActivity().javaClass)
            }
            // The tag set here becomes the channel number sent in requestWithdraw.
            R.id.ll1 ->{
                tv1.text="微信"
                tv1.tag=2
                ll.visibility=View.GONE
            }
            R.id.ll2 ->{
                tv1.text="支付宝"
                tv1.tag=1
                ll.visibility=View.GONE
            }
            // toggles the payment method list
            2131165457 ->{
                if (ll.visibility==View.GONE){
                    ll.visibility=View.VISIBLE
                }else{
                    ll.visibility=View.GONE
                }

            }
            R.id.view_bg ->{
                ll.visibility=View.GONE
            }
        }
    }
  /**
   * Sends the channel from tv1's tag, the amount converted to cents and the stored payPassword.
   * The listener callbacks arrive on this activity with request code 0.
   */
  private fun requestWithdraw(){
      HttpUtils.post(DataManager(activity).getUser_Withdraw(tv1.tag.toString().toInt(),et.text.toString().toInt()*100,payPassword),this,this,0)
  }

    override fun onSuccess(ob: JsonResult<Objects>, i: Int) {
        super.onSuccess(ob, i)

        // The entered amount is read here for the result screen, before this form is handed to
        // finishTop.
        showActivity(activity, WithdrawActivity().javaClass,Bundle().apply {
            putInt("type",1)
            putString("xb",et.text.toString())
        })

        AppManager.getInstance().finishTop()

    }
    private var loadService:LoadService<*>?=null
    /**
     * Each load registers a new LoadSir wrapper on the load view, and onStopLoading marks it
     * successful.
     */
    override fun onStartLoading(i: Int) {
        super.onStartLoading(i)
        loadService= LoadSir.getDefault().register(load)
    }
    override fun onStopLoading(i: Int) {
        super.onStopLoading(i)
        loadService?.showSuccess()

    }

    /**
     * On a server error code the password dialog opens again, so the user can retry without
     * leaving the form.
     */
    override fun onCodeError(message: String, code: Int, i: Int) {
        super.onCodeError(message, code, i)
        showPasswordPopup()
        ToastUtils.showToast(message)

    }
    /**
     * Filled only by the dialog's confirm button, just before requestWithdraw runs.
     */
    private var payPassword=""

    @SuppressLint("NewApi")
    private fun showPasswordPopup(){

       CustomDialog.Builder(activity)
                //设置布局
                .setContentLayout(R.layout.pop_withdraw)
                //设置padding
                .setPadding2(0, 0, 0, 0)
                // 设置位置
                .setGravity(Gravity.CENTER)
                //设置动画
                .setAnimation(R.style.Alpah_aniamtion)
                //设置宽高
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                //点击外部可取消
                .setCancelOnTouchOutside(true)
                .create()
                .apply {
                    show()
                    findView<LinearLayout>(R.id.pop_ll)!!.visibility=View.VISIBLE
                    // Shows the entered amount as an integer with the yuan sign. This is the same
                    // value that is later multiplied into cents.
                    findView<TextView>(R.id.pop_tv2)!!.text="¥"+this@WithdrawActivity.et.text.toString().toInt()
                    // The account shown follows the selected tag: 2 uses the WeChat extra, and
                    // anything else uses the Alipay extra.
                    findView<TextView>(R.id.pop_tv3)!!.text=if (this@WithdrawActivity.tv1.tag.toString().toInt()==2) intent.getStringExtra("bindWxAccount") else intent.getStringExtra("bindAliAccount")

                    // The password must be exactly six characters. The dialog is dismissed and the
                    // password is stored before the request, so onCodeError can open a fresh
                    // dialog.
                    findView<TextView>(R.id.pop_btn_next)!!.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            if (findView<EditText>(R.id.pop_et)!!.text.length==6){
                                dismissSafely()
                                payPassword=findView<EditText>(R.id.pop_et)!!.text.toString()
                                requestWithdraw()
                            }else{
                                ToastUtils.showToast("请输入正确的支付密码")
                            }
                        }

                    })
                    // The close icon only dismisses the dialog and sends no request.
                    findView<ImageView>(R.id.pop_img)!!.setOnClickListener(DismissClickListener(this))


}}
}
