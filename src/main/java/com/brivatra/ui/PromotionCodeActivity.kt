/*
 * Shows the signed-in user's promotion page: profile fields and a QR code built from the cached
 * login record, with the circular avatar scaled into its centre. onCreate parses the cached record
 * into loginModel and starts an asynchronous avatar load whose callback fills avatarBitmap. The
 * share popup later reads both fields, so it relies on onCreate having found a cached record. The
 * popup's share and save actions render its pop_rl layout into a bitmap through getDrawing.
 * BaseApp.baseValue is a shared flag: share clicks set it to 80, and onResume resets it to 100,
 * showing a toast only when it finds -2.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.brivatra.R
import com.brivatra.app.BaseApp
import com.brivatra.base.BaseActivity
import com.brivatra.entity.LoginModel
import com.brivatra.utils.CustomDialog
import com.brivatra.utils.ImageLoader
import com.brivatra.utils.MediaUtils
import com.brivatra.utils.MoneyFormatter
import com.brivatra.utils.PrefKeys
import com.brivatra.utils.ToastUtils
import com.brivatra.utils.WeChatShare

/**
 * All constructor parameters have defaults, so Kotlin also emits the no-argument constructor the
 * system needs to create the activity.
 */
@SuppressLint("Registered")
class PromotionCodeActivity(private val layoutId: Int = R.layout.activity_promotion_code) : BaseActivity(), View.OnClickListener {

    private var avatarBitmap: Bitmap? = null
    /**
     * Parsed once in onCreate and reused by the Glide callback and the popup; it stays null when
     * the cache holds no user record.
     */
    private var loginModel: LoginModel? = null

    override fun getLayoutId(): Int = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.include_tv_title).text = "推广码"
        findViewById<TextView>(R.id.include_tv_right).text = "成员"

        if (mCache.get(PrefKeys.userInfoKey()) != null) {
            loginModel = Gson().fromJson(mCache.get(PrefKeys.userInfoKey()), LoginModel::class.java)
            val model = loginModel!!
            ImageLoader.loadCroppedImage(activity, model.headImgUrl, findViewById(R.id.img_tx), R.mipmap.login_logo)
            // An empty nickname falls back to userName, so nickname "" with userName "alice" shows
            // "alice".
            findViewById<TextView>(R.id.tv1).text = if (model.nickname == "") model.userName else model.nickname
            // A missing parent nickname shows a dash placeholder instead of blank text.
            findViewById<TextView>(R.id.tv2).text = if (model.parentNickname != "") model.parentNickname else "- -"
            findViewById<TextView>(R.id.tv3).text = MoneyFormatter.maskPhone(model.parentPhone)

            // Scaled avatar is embedded in the center of the QR code
            Glide.with(activity)
                .asBitmap()
                .load(model.headImgUrl)
                .apply(RequestOptions().centerCrop().placeholder(R.mipmap.login_logo).apply(RequestOptions.circleCropTransform()))
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Scaled to 40×40 to match the size passed to createQrCode. avatarBitmap is
                        // set only here, once the avatar has loaded.
                        avatarBitmap = Bitmap.createScaledBitmap(resource, 40, 40, true)
                        findViewById<ImageView>(R.id.img).setImageBitmap(
                            MoneyFormatter.createQrCode(loginModel!!.spreadQrcodeUrl, avatarBitmap!!, 40)
                        )
                    }
                })
        }

        findViewById<TextView>(R.id.include_tv_right).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_fx).setOnClickListener(this)
    }

    /**
     * Copies the view's drawing cache with createBitmap so the result outlives disabling the
     * cache; returns null if any step throws, and every caller unwraps the result with !!.
     */
    fun getDrawing(view: View): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            view.isDrawingCacheEnabled = true
            bitmap = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    override fun onClick(view: View?) {
        // Only the share button and the members link are handled; other ids do nothing.
        when (view!!.id) {
            R.id.tv_fx -> showPromotionPopup()
            R.id.include_tv_right -> showActivity(activity, MyMembersActivity().javaClass)
        }
    }

    private fun showPromotionPopup() {
        val dialog = CustomDialog.Builder(activity)
            .setContentLayout(R.layout.pop_promotion_code)
            .setPadding2(0, 0, 0, 0)
            .setGravity(Gravity.CENTER)
            .setAnimation(R.style.Alpah_aniamtion)
            .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .setCancelOnTouchOutside(true)
            .create()

        dialog.show()

        // The popup expects loginModel to be set already, by onCreate; until the avatar has loaded
        // (avatarBitmap), the code has no avatar in its middle.
        val model = loginModel!!
        ImageLoader.loadCroppedImageWithPlaceholder(
            activity, model.headImgUrl, dialog.findView<ImageView>(R.id.pop_img1)!!
        )
        val imgQr = dialog.findView<ImageView>(R.id.pop_img2)!!
        imgQr.setImageBitmap(MoneyFormatter.createQrCode(model.spreadQrcodeUrl, avatarBitmap, 40))
        val tvName = dialog.findView<TextView>(R.id.pop_tv)!!
        tvName.text = if (model.nickname == "") model.userName else model.nickname

        // pop_rl is the region each share or save action renders to an image, captured as it looks
        // after the fields above are filled.
        val rl = dialog.findView<RelativeLayout>(R.id.pop_rl)

        dialog.findView<LinearLayout>(R.id.pop_llwx)!!
            .setOnClickListener {
                dialog.dismissSafely()
                // Sets baseValue to 80 before sharing, so onResume sees a value other than 100 on
                // return and resets it.
                BaseApp.Companion.baseValue = 80
                WeChatShare.shareImage(getDrawing(rl!!)!!, false)
            }

        dialog.findView<LinearLayout>(R.id.pop_llpyq)!!
            .setOnClickListener {
                dialog.dismissSafely()
                BaseApp.Companion.baseValue = 80
                // Same as the other share action, except the last argument to shareImage is true.
                WeChatShare.shareImage(getDrawing(rl!!)!!, true)
            }

        dialog.findView<LinearLayout>(R.id.pop_llxz)!!
            .setOnClickListener {
                dialog.dismissSafely()
                // Saves the rendered pop_rl, passing the displayed name text along with the image.
                MediaUtils.saveImageToGallery(
                    getDrawing(rl!!)!!,
                    dialog.findView<TextView>(R.id.pop_tv)!!.text.toString(),
                    activity
                )
            }

        (dialog.findView<View>(R.id.pop_btn_next)!! as TextView).setOnClickListener(DismissClickListener(dialog))
    }

    /**
     * Any value but 100 is reset to 100 here; only -2 produces the toast, so 0 and 80 are cleared
     * silently.
     */
    override fun onResume() {
        super.onResume()
        when {
            BaseApp.Companion.baseValue != 100 -> {
                if (BaseApp.Companion.baseValue != 0) {
                    if (BaseApp.Companion.baseValue == -2) {
                        ToastUtils.showToast("取消分享")
                    }
                }
                BaseApp.Companion.baseValue = 100
            }
        }
    }
}
