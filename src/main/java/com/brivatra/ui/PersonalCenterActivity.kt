/*
 * Shows the signed-in user's avatar, nickname, masked phone and WeChat/Alipay bind states from the
 * cached user, and sends each row tap to a screen or a request. A new avatar goes from the picker
 * (1000) to request 0 for an upload token, then a compressed upload to Qiniu, then request 1 to
 * save the new URL. WeChat binding sets BaseApp.baseValue to 50 and sends an auth request;
 * onResume picks up the answer, trades the code for an access token and binds with request 2.
 * Alipay binding fetches an auth string (request 3), runs authV2 and binds with request 5. Logout
 * (request 4) clears the stored login.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.alipay.sdk.app.AuthTask
import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.app.BaseApp
import com.brivatra.base.BaseActivity
import com.brivatra.entity.LoginModel
import com.brivatra.entity.WeiXinModel2
import com.brivatra.http.DataManager
import com.brivatra.http.HttpUtils
import com.brivatra.http.JsonResult
import com.brivatra.http.RetrofitHelper
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.GlideImageLoader
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_personal_center.*
import java.io.File
import java.util.Objects

/**
 * 个人中心：头像、昵称、手机号，修改密码、支付密码，绑定微信、支付宝，退出登录
 */
@SuppressLint("Registered")
class PersonalCenterActivity(private val layoutId: Int = R.layout.activity_personal_center) : BaseActivity(), View.OnClickListener {

    companion object {
        private const val wxSecret = "YOUR_WX_APP_SECRET" //微信AppSecret
        /**
         * 微信授权返回的 code，WXEntryActivity 写入，onResume 读取后清空
         */
        private var wxCode: String? = null

        /**
         * Kept in the companion object so it can be set without a reference to this activity; the
         * value stays until onResume clears it.
         */
        fun setWxCode(code: String?) {
            wxCode = code
        }
    }

    private var loadService: LoadService<*>? = null
    private var loginModel: LoginModel? = null
    /**
     * 选择的头像
     */
    private var photoUri: Uri? = null
    /**
     * One timestamped name serves as both the local file under the cache image folder and the
     * upload key.
     */
    private var photoFileName: String = ""
    /**
     * 上传成功后的头像地址
     */
    private var headImgUrl: String = ""

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The top spacer is sized to the status bar height so the title sits below it.
        val params = view_top.layoutParams
        params.height = getStatusBarHeight()
        view_top.layoutParams = params
        view_top.visibility = View.VISIBLE
        include_tv_title.text = "个人中心"

        // 登录或用户信息请求缓存的用户
        if (mCache[PrefKeys.userInfoKey()] != null) {
            // Without a cached user, loginModel stays null and the WeChat and Alipay rows ignore
            // taps.
            loginModel = Gson().fromJson(mCache[PrefKeys.userInfoKey()], LoginModel::class.java)
            ImageLoader.loadCroppedImage(activity, loginModel!!.headImgUrl, img_tx, R.mipmap.login_logo)
            // An empty nickname falls back to the user name.
            tv_nc.text = if (loginModel!!.nickname == "") loginModel!!.userName else loginModel!!.nickname
            tv_phone.text = MoneyFormatter.maskPhone(loginModel!!.phone)
            tv_wx.text = if (loginModel!!.bindWx == 1) "已绑定" else "未绑定"
            tv_ali.text = if (loginModel!!.bindAli == 1) "已绑定" else "未绑定"
        }

        rl_tx.setOnClickListener(this)
        rl_nc.setOnClickListener(this)
        rl_mm.setOnClickListener(this)
        rl_zfmm.setOnClickListener(this)
        rl_wx.setOnClickListener(this)
        rl_ali.setOnClickListener(this)
        tv_logout.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // 微信授权回来（WXEntryActivity 已把 50 换成 errCode）：同意(0)时用 code 换取 access_token
        if (BaseApp.baseValue != 50 && BaseApp.baseValue != 100) {
            // Only errCode 0 with a code present starts the exchange. 50 (still waiting) and 100
            // (idle) skip the whole block. Any other answer, such as -2, just clears wxCode and
            // resets baseValue to 100 with no message, so a later resume does not repeat it.
            if (BaseApp.baseValue == 0 && wxCode != null) {
                getWeiXinAccessToken(wxCode!!)
            }
            wxCode = null
            BaseApp.baseValue = 100
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Picks one image, allowing a camera shot stored through the file provider; the result
            // comes back to onActivityResult with code 1000.
            R.id.rl_tx -> Matisse.from(activity)
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .capture(true)
                    .maxSelectable(1)
                    .captureStrategy(CaptureStrategy(true, "com.brivatra.fileprovider"))
                    .imageEngine(GlideImageLoader())
                    .forResult(1000)
            // ChangeUsernameActivity answers with result code 10004 and the new name in "name".
            R.id.rl_nc -> startActivityForResult(Intent(activity, ChangeUsernameActivity().javaClass), 10003)
            R.id.rl_mm -> {
                val bundle = Bundle()
                bundle.putInt("type", 1)
                showActivity(activity, ForgetPwdActivity().javaClass, bundle)
            }
            R.id.rl_zfmm -> {
                // 已设置支付密码时修改，否则设置
                val bundle = Bundle()
                bundle.putInt("type", if (AppPreferences.getInt(PrefKeys.payPswSetKey(), 0) == 1) 1 else 2)
                showActivity(activity, PaymentPwdActivity().javaClass, bundle)
            }
            // Taps on an already bound account, or with no cached user, do nothing.
            R.id.rl_wx -> if (loginModel != null && loginModel!!.bindWx != 1) {
                // 50: 微信登录，WXEntryActivity 据此把 code 交给 setWxCode
                BaseApp.baseValue = 50
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "bind"
                BaseApp.api.sendReq(req)
            }
            // Alipay binding begins by asking the server for the auth info string, which answers
            // as request 3.
            R.id.rl_ali -> if (loginModel != null && loginModel!!.bindAli != 1) {
                HttpUtils.post(DataManager(activity).getGetUser_AlioauthInfoStr(), this, this, 3)
            }
            R.id.tv_logout -> HttpUtils.post(DataManager(activity).getGetAuth_Logout(), this, this, 4)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // Only the first result is used, matching maxSelectable(1).
            photoUri = Matisse.obtainResult(data)[0]
            // 先取七牛上传 token
            HttpUtils.post(DataManager(activity).getToken(), this, this, 0)
        }
        // ChangeUsernameActivity 修改成功
        if (requestCode == 10003 && resultCode == 10004) {
            tv_nc.text = data!!.getStringExtra("name")
            // Keeping the new nickname in loginModel lets a later avatar edit send it along.
            loginModel?.nickname = tv_nc.text.toString()
        }
    }

    /**
     * 压缩头像并上传到七牛，成功后用 文件域名/key 修改头像
     */
    private fun uploadPhoto(token: String) {
        val config = Configuration.Builder()
                .connectTimeout(10) // 链接超时
                .responseTimeout(60) // 服务器响应超时
                .zone(RetrofitHelper.uploadZone()) // 设置七牛云机房，app.server 指定的服务器接收上传
                .useHttps(System.getProperty("app.server") == null)
                .build()
        val folder = File(externalCacheDir!!.path + "/image")
        if (!folder.exists()) {
            folder.mkdir()
        }
        photoFileName = "${System.currentTimeMillis()}.jpg"
        // The picked image is decoded, compressed and written out first, so the upload sends the
        // compressed copy rather than the picked file.
        val photo = BitmapFactory.decodeStream(contentResolver.openInputStream(photoUri!!))
        val file = MoneyFormatter.saveToFile(MoneyFormatter.compress(photo)!!, folder.path + "/" + photoFileName)
        UploadManager(config).put(file, photoFileName, token, UpCompletionHandler { key, info, _ ->
            file.delete()
            if (info.isOK) {
                // For example, a stored domain D and key 1700000000000.jpg give
                // D/1700000000000.jpg.
                headImgUrl = AppPreferences.getString(PrefKeys.qiniuDomainKey(), "") + "/" + key
                // The edit request also carries the current nickname, or an empty string when no
                // user is cached.
                HttpUtils.post(DataManager(activity).getUser_EditUserInfo(headImgUrl, loginModel?.nickname ?: ""), this, this, 1)
            } else {
                // Request 0 left the loading page up (see onStopLoading), so a failed upload has
                // to clear it here.
                loadService?.showSuccess()
                ToastUtils.showToast("上传失败,请重试")
            }
        }, null)
    }

    /**
     * 用微信返回的 code 换 access_token 和 openid（微信服务器，不是 JsonResult）
     */
    private fun getWeiXinAccessToken(code: String) {
        // Called directly instead of through HttpUtils.post because the answer is a WeChat token
        // object, not a JsonResult; the request runs on the io scheduler and answers on the main
        // thread.
        DataManager(activity, 1).getWiXin_AccessToken(BaseApp.wxAppId, code, wxSecret, "authorization_code")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<WeiXinModel2> {
                    override fun onSubscribe(d: Disposable) {
                        addDispose(d)
                    }

                    override fun onNext(model: WeiXinModel2) {
                        // 微信返回错误时没有 access_token
                        if (model.access_token == null || model.openid == null) {
                            ToastUtils.showToast("微信授权失败")
                            return
                        }
                        // Binding uses the access token and openid, and answers as request 2.
                        HttpUtils.post(DataManager(activity).getUser_Oauth(model.access_token!!, "WX", model.openid!!),
                                this@PersonalCenterActivity, this@PersonalCenterActivity, 2)
                    }

                    override fun onError(e: Throwable) {
                        ToastUtils.showToast("微信授权失败")
                    }

                    override fun onComplete() {
                    }
                })
    }

    /**
     * 支付宝授权：authV2 blocks until Alipay answers, so it runs on a worker thread and the answer
     * comes back on the main thread. "9000" carries the auth code and the Alipay user id in result.
     */
    private fun launchAlipayAuth(authInfo: String) {
        Thread {
            val result = AuthTask(activity).authV2(authInfo, true)
            runOnUiThread {
                if (result["resultStatus"] == "9000") {
                    // The result is a query-style string, so a leading "?" lets Uri read its
                    // fields: "auth_code=A&user_id=U" becomes "?auth_code=A&user_id=U", giving A
                    // and U.
                    val answer = Uri.parse("?" + result["result"])
                    // A missing field is sent as an empty string.
                    HttpUtils.post(DataManager(activity).getUser_Oauth(answer.getQueryParameter("auth_code") ?: "", "ALIPAY",
                            answer.getQueryParameter("user_id") ?: ""), this, this, 5)
                } else {
                    ToastUtils.showToast("支付宝授权失败")
                }
            }
        }.start()
    }

    // 0 七牛 token，1 修改头像，2 绑定微信，3 支付宝授权 info，4 退出登录，5 绑定支付宝
    override fun onSuccess(ob: JsonResult<Objects>, type: Int) {
        super.onSuccess(ob, type)
        when (type) {
            // The upload token arrives as the data string.
            0 -> uploadPhoto(ob.data.toString())
            1 -> {
                ToastUtils.showToast("修改成功")
                // The avatar is redrawn from the URL built after the upload.
                ImageLoader.loadCroppedImage(activity, headImgUrl, img_tx, R.mipmap.login_logo)
            }
            2 -> {
                ToastUtils.showToast("绑定成功")
                loginModel?.bindWx = 1
                tv_wx.text = "已绑定"
            }
            3 -> launchAlipayAuth(ob.data.toString())
            5 -> {
                ToastUtils.showToast("绑定成功")
                loginModel!!.bindAli = 1
                tv_ali.text = "已绑定"
                // The wallet reads bindAli from the cached user before a withdrawal.
                mCache.put(PrefKeys.userInfoKey(), loginModel.toString())
            }
            4 -> {
                // Logout clears the logged-in flag, the token and the cached user, then finishes
                // the top activity.
                AppPreferences.putBoolean(PrefKeys.loggedInKey(), false)
                AppPreferences.putString(PrefKeys.tokenKey(), "")
                mCache.remove(PrefKeys.userInfoKey())
                AppManager.getInstance().finishTop()
            }
        }
    }

    override fun onStartLoading(type: Int) {
        super.onStartLoading(type)
        // A LoadService is registered on each request start; onStopLoading and onCodeError clear
        // the latest one.
        loadService = LoadSir.getDefault().register(load)
    }

    override fun onStopLoading(type: Int) {
        super.onStopLoading(type)
        // 上传期间保持加载页，直到修改头像返回
        if (type != 0) {
            loadService?.showSuccess()
        }
    }

    override fun onCodeError(message: String, code: Int, type: Int) {
        super.onCodeError(message, code, type)
        // Any failed request, including the upload token request 0, clears the loading page before
        // showing the server message.
        loadService?.showSuccess()
        ToastUtils.showToast(message)
    }
}
