/*
 * Shows the signed-in user's account page and routes each of its entries to another screen. On
 * creation it fills the views from the user JSON cached on the device when the logged-in flag is
 * set. On every resume it either posts two requests, user info tagged 0 and wallet tagged 1, or
 * resets the views to the logged-out defaults. onSuccess switches on that tag, saves the returned
 * token, password flags and user JSON, and redraws the same views. Most taps lead to LoginActivity
 * while the logged-in flag is false. The hotline entry asks for the call permission before
 * dialing.
 */
package com.brivatra.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.base.BaseFragment
import com.brivatra.entity.LoginModel
import com.brivatra.entity.WalletModel
import com.brivatra.http.DataManager
import com.brivatra.http.DisposableInterface
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.ui.AboutUsActivity
import com.brivatra.ui.AfterSaleOrderActivity
import com.brivatra.ui.AllAgentsActivity
import com.brivatra.ui.LoginActivity
import com.brivatra.ui.MainActivity
import com.brivatra.ui.MessageListActivity
import com.brivatra.ui.MyCollectionActivity
import com.brivatra.ui.MyMemberActivity
import com.brivatra.ui.MyOrderActivity
import com.brivatra.ui.PersonalCenterActivity
import com.brivatra.ui.PromotionCodeActivity
import com.brivatra.ui.ShippingAddressActivity
import com.brivatra.ui.WalletActivity
import com.brivatra.ui.WebViewActivity
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.fragment_main.*

import java.util.Objects

/**
 * layoutRes defaults to fragment_main and getLayoutId hands it back. Any other layout passed here
 * must still hold every view id this class reads through the synthetic imports, or those reads
 * fail at runtime.
 */
@SuppressLint("ValidFragment")
class MainFragment(private val layoutRes: Int = R.layout.fragment_main) : BaseFragment(), View.OnClickListener {

    override fun getLayoutId() = layoutRes

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        val layoutParams = view_top.layoutParams
        layoutParams.height = (getAttachedActivity() as MainActivity).getStatusBarHeight()
        view_top.layoutParams = layoutParams
        view_top.visibility = View.VISIBLE

        //判断是否登录
        if (cache!!.get(PrefKeys.userInfoKey()) != null && AppPreferences.getBoolean(PrefKeys.loggedInKey(), false)) {
            // The cached string is the one onSuccess stores under the same key after a user-info
            // request, parsed back into a LoginModel.
            val loginModel = Gson().fromJson(cache!!.get(PrefKeys.userInfoKey()), LoginModel::class.java)
            ImageLoader.loadCroppedImage(getAttachedActivity()!!, loginModel.headImgUrl, img, R.mipmap.login_logo)

            // An empty nickname falls back to the account's user name. Any other value, including
            // a non-empty one, is shown as is.
            if (loginModel.nickname=="")
                tv.text = loginModel.userName
            else
                tv.text = loginModel.nickname
            tv2.visibility = View.GONE
            tv3.visibility = View.VISIBLE
            tv3.text = "账号：" + MoneyFormatter.maskPhone(loginModel.phone)
            tv_sc.text = loginModel.collectNum.toString()
            // Balances arrive as integers in hundredths and are divided by 100 before formatting,
            // so 12345 becomes 123.45.
            tv_ye.text = MoneyFormatter.formatMoney(loginModel.incomeBanlance.toDouble() / 100)
            tv_xz.text = MoneyFormatter.formatMoney(loginModel.xbBanlance.toDouble() / 100)
            // On this cached path the VIP label and badge change only when a picture URL is
            // present. vipId 0 shows the open-now prompt, and any other id shows vipName.
            if (loginModel.vipPicUrl != null && loginModel.vipPicUrl != "") {
                tv1.text = if (loginModel.vipId == 0) "立即开通" else loginModel.vipName
                ImageLoader.loadImageWithPlaceholder(getAttachedActivity()!!, loginModel.vipPicUrl, img_vip, R.mipmap.image_banner_loading)
            }
        }

        // Every view registered here is handled by onClick. A new entry needs both a listener here
        // and a branch there.
        img_xx.setOnClickListener(this)
        ll1.setOnClickListener(this)
        ll2.setOnClickListener(this)
        ll3.setOnClickListener(this)
        ll4.setOnClickListener(this)
        ll5.setOnClickListener(this)
        ll6.setOnClickListener(this)
        ll7.setOnClickListener(this)
        ll8.setOnClickListener(this)
        ll9.setOnClickListener(this)
        img2.setOnClickListener(this)
        ll10.setOnClickListener(this)
        ll11.setOnClickListener(this)
        ll12.setOnClickListener(this)
        ll13.setOnClickListener(this)
        ll14.setOnClickListener(this)
        tv1.setOnClickListener(this)
        rl_vip.setOnClickListener(this)
    }

   /**
    * Runs on every return to this screen. When logged out it overwrites whatever the cache or an
    * earlier session put on screen, which resets the counts, balances, avatar and VIP badge.
    */
   override fun onResume() {
        super.onResume()

        if (AppPreferences.getBoolean(PrefKeys.loggedInKey(), false)) {
            loadUserInfo()
            loadWallet()
        } else {
            img.setImageResource(R.mipmap.login_logo)
            tv.text = "登录"
            tv2.visibility = View.VISIBLE
            tv3.visibility = View.GONE
            tv_sc.text ="0"
            tv_ye.text = "0"
            tv_xz.text = "0"
            tv1.text ="立即开通"
            img_vip.setImageResource(R.mipmap.image_vip_default)
        }
    }

    /**
     * The trailing 0 is the request type that onSuccess matches to treat the reply as a
     * LoginModel.
     */
    fun loadUserInfo() {
        val dataManager = DataManager(getAttachedActivity()!!.applicationContext)

        HttpUtils.post(dataManager.getGetUserInfo(), this, this, 0)
    }

    /**
     * Tagged 1, so onSuccess reads the reply as a WalletModel.
     */
    private fun loadWallet() {
        val dataManager = DataManager(getAttachedActivity()!!.applicationContext)
        HttpUtils.post(dataManager.getGetUser_Wallet(), this, this, 1)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onSuccess(ob: JsonResult<Objects>, requestType: Int) {
        super.onSuccess(ob, requestType)

        if (requestType == 0) {

            AppPreferences.putString(PrefKeys.tokenKey(), (ob.data!! as LoginModel).token)
            AppPreferences.putInt(PrefKeys.loginPswSetKey(),(ob.data!! as LoginModel).isSetLoginPsw)
            AppPreferences.putInt(PrefKeys.payPswSetKey(),(ob.data!! as LoginModel).isSetPayPsw)
            // onActivityCreated later parses this string with Gson as a LoginModel, so it must
            // hold that model's JSON.
            cache!!.put(PrefKeys.userInfoKey(), ob.data.toString())

            ImageLoader.loadCroppedImage(getAttachedActivity()!!, (ob.data!! as LoginModel).headImgUrl, img, R.mipmap.login_logo)

            if ( (ob.data!! as LoginModel).nickname=="")
                tv.text= (ob.data!! as LoginModel).userName
            else
                tv.text= (ob.data!! as LoginModel).nickname
            tv2.visibility = View.GONE
            tv3.visibility = View.VISIBLE
            tv3.text = "账号：" + MoneyFormatter.maskPhone((ob.data!! as LoginModel).phone)
            tv_sc.text = (ob.data!! as LoginModel).collectNum.toString()
            tv_ye.text = MoneyFormatter.formatMoney((ob.data!! as LoginModel).incomeBanlance.toDouble() / 100)
            tv_xz.text = MoneyFormatter.formatMoney((ob.data!! as LoginModel).xbBanlance.toDouble() / 100)
            // Unlike the cached path, the VIP label and badge are set here even when the picture
            // URL is empty.
            tv1.text = if ((ob.data!! as LoginModel).vipId == 0) "立即开通" else (ob.data!! as LoginModel).vipName
            ImageLoader.loadImageWithPlaceholder(getAttachedActivity()!!, (ob.data!! as LoginModel).vipPicUrl, img_vip, R.mipmap.image_banner_loading)
        }else if (requestType == 1){
            // The wallet response stores the balance, as a float in the same hundredths unit, and shows it.
            AppPreferences.putFloat(PrefKeys.walletBalanceKey(),(ob.data!! as WalletModel).incomeBanlance.toFloat())
            // Both responses write tv_ye, so whichever of the two is handled last decides the
            // balance shown.
            tv_ye.text = MoneyFormatter.formatMoney((ob.data!! as WalletModel).incomeBanlance.toDouble() / 100)

        }
    }

    /**
     * A server-side error code is passed to the base handling first and then shown to the user as
     * a toast.
     */
    override fun onCodeError(message: String, code: Int, subCode: Int) {
        super.onCodeError(message, code, subCode)
        ToastUtils.showToast(message)
    }

    /**
     * v is asserted non-null. Each branch that checks the logged-in flag sends a logged-out user
     * to LoginActivity. ll12, ll13 and ll10 open without that check.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.img_xx -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(), MessageListActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.rl_vip, R.id.tv1 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(), MyMemberActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll1 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(), PersonalCenterActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll11 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(),ShippingAddressActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            // Opens the web page screen, passing its title and address as the title and url
            // extras.
            R.id.ll12 -> {
                val intent = Intent(getAttachedActivity(), WebViewActivity().javaClass)
                intent.putExtra("title", "升级供应商")
                intent.putExtra("url", "http://www.shop.example/Agreementsupplier")
                startActivity(intent)
            }
            R.id.ll13 -> showActivity(getAttachedActivity(), AboutUsActivity().javaClass)
            R.id.ll14 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(), AllAgentsActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            // ll2 through ll6 all open MyOrderActivity and differ only in the index extra, 0
            // through 4. For example, ll4 passes 2.
            R.id.ll2 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) {
                val bundle0 = Bundle()
                bundle0.putInt("index", 0)
                showActivityWithExtras(getAttachedActivity(), MyOrderActivity().javaClass, bundle0)
            }
            else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll3 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false))
            { val bundle1 = Bundle()
                bundle1.putInt("index",1)
                showActivityWithExtras(getAttachedActivity(), MyOrderActivity().javaClass,bundle1)
            } else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll4 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false))
            {
                val bundle2 = Bundle()
                bundle2.putInt("index", 2)
                showActivityWithExtras(getAttachedActivity(), MyOrderActivity().javaClass,bundle2)
            }
            else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll5 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)){
                val bundle3 = Bundle()
                bundle3.putInt("index",3)
                showActivityWithExtras(getAttachedActivity(), MyOrderActivity().javaClass,bundle3)
            }
            else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll6 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) {
                val bundle4 = Bundle()
                bundle4.putInt("index",4)
                showActivityWithExtras(getAttachedActivity(), MyOrderActivity().javaClass,bundle4)
            }
            else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.img2 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(), PromotionCodeActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll8 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) showActivity(getAttachedActivity(), WalletActivity().javaClass) else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll9 -> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) { showActivity(getAttachedActivity(), MyCollectionActivity().javaClass)}else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
           R.id.ll7-> if (AppPreferences.getBoolean(PrefKeys.loggedInKey(),false)) { showActivity(getAttachedActivity(), AfterSaleOrderActivity().javaClass)}else {showActivity(getAttachedActivity(), LoginActivity().javaClass)}
            R.id.ll10 -> {
                showHotlineDialog()
            }
        }
    }

    /**
     * Builds a centered, full-width dialog from pop_consumer_hotline that closes on an outside
     * touch. A tap on pop_ll asks for CALL_PHONE each time. If granted it dials the number shown
     * and closes the dialog; if refused it shows a long toast.
     */
    private fun showHotlineDialog() {
        val hotlineDialog = CustomDialog.Builder(getAttachedActivity()!!)
                .setContentLayout(R.layout.pop_consumer_hotline)
                .setPadding2(0, 0, 0, 0)
                .setGravity(Gravity.CENTER)
                .setAnimation(R.style.Alpah_aniamtion)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelOnTouchOutside(true)
                .create()
        hotlineDialog.show()

        // The dialog's views are looked up after show. The assertion on the next line throws if
        // the layout has no pop_ll.
        val pop_ll = hotlineDialog.findViewById<View>(R.id.pop_ll)

        (pop_ll!! as LinearLayout).setOnClickListener {
            // For a single permission the request emits one Boolean, whether it was granted.
            // onNext receives it as Any and casts it back.
            val rxPermissions = RxPermissions(getAttachedActivity()!!)
            rxPermissions
                    .request(Manifest.permission.CALL_PHONE)
                    .subscribe(object : Observer<Any> {
                        override fun onSubscribe(d: Disposable) {

                        }

                        // Errors from the permission request are ignored, so neither the dialog
                        // nor a toast reacts to them.
                        override fun onError(e: Throwable) {

                        }

                        override fun onComplete() {
                        }

                        override fun onNext(aBoolean: Any) {
                            handlePermissionResult(aBoolean as Boolean)
                        }

                        fun handlePermissionResult(result: Boolean) {
                            if (result) {
                                // The number dialed is the current text of pop_tv in the dialog
                                // layout. Whatever that layout shows is what gets called.
                                MoneyFormatter.callPhone(getAttachedActivity()!!, hotlineDialog.findViewById<TextView>(R.id.pop_tv)!!.text.toString())
                                hotlineDialog.dismissSafely()
                            } else {
                                // Shown when the permission is refused. It tells the user the call
                                // permission was denied and that it can be turned back on in the
                                // app's permission settings.
                                Toast.makeText(getAttachedActivity(), "您已禁止示例商城获取拨打电话的权限,您可以在应用设置-权限设置重新打开", Toast.LENGTH_LONG).show()
                            }
                        }
                    })

        }
    }
}
