/*
 * Builds a Dialog from options that the nested Builder gathers, and applies them to the window in
 * onCreate: content layout, size, gravity, window animation, decor padding and cancel behaviour.
 * Builder fields start at -11111, which onCreate reads as unset; it then falls back to centred
 * wrap-content or leaves the window as the theme made it. The constructor copies the builder's
 * values once, so later builder changes do not reach a created dialog. Call setContentLayout
 * before showing, since onCreate forces the content view to be non-null.
 */
package com.brivatra.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.brivatra.R

class CustomDialog constructor(builder: Builder, themeResId: Int) :
    Dialog(builder.context, themeResId) {

    private val context: Context
    private val gravity: Int
    private val height: Int
    private val width: Int
    private val contentView: View?
    private val cancelable: Boolean
    private val animationRes: Int
    private val cancelOnTouchOutside: Boolean
    private val paddingLeft: Int
    private val paddingTop: Int
    private val paddingRight: Int
    private val paddingBottom: Int

    init {
        context = builder.context
        height = builder.height
        width = builder.width
        gravity = builder.gravity
        contentView = builder.contentView
        animationRes = builder.animation
        cancelOnTouchOutside = builder.cancelOnTouchOutside
        paddingLeft = builder.paddingLeft
        paddingTop = builder.paddingTop
        paddingRight = builder.paddingRight
        paddingBottom = builder.paddingBottom
        cancelable = builder.cancelable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentView!!)
        setCanceledOnTouchOutside(cancelOnTouchOutside)
        val window = window
        // Only paddingLeft is tested because setPadding2 sets all four values at once. Without
        // that call the decor view keeps its own padding.
        if (paddingLeft != -11111) {
            window!!.decorView
                .setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
        if (animationRes != -11111) {
            window!!.setWindowAnimations(animationRes)
        }
        val attr = window!!.attributes
        attr.gravity = if (gravity != -11111) gravity else Gravity.CENTER
        // Only -11111 means unset, so setSize also accepts LayoutParams constants such as
        // MATCH_PARENT (-1) as well as pixel sizes.
        attr.width = if (width != -11111) width else WindowManager.LayoutParams.WRAP_CONTENT
        attr.height = if (height != -11111) height else WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attr
        setCancelable(cancelable)
    }

    /**
     * Needs the builder's context to be an Activity. It does nothing if the activity is finishing.
     * Otherwise it posts to the UI thread and dismisses only while the dialog is showing, so a
     * repeated call does nothing.
     */
    fun dismissSafely() {
        if (!(context as Activity).isFinishing) {
            context.runOnUiThread {
                if (isShowing) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Returns null when no layout was set. Otherwise the found view is cast, unchecked, to the
     * caller's type.
     */
    fun <T : View> findView(rsId: Int): T? {
        return if (contentView != null) contentView!!.findViewById<View>(rsId) as T else null
    }

    class Builder(val context: Context) {
        internal var height: Int
        internal var width: Int
        internal var gravity: Int
        internal var cancelOnTouchOutside: Boolean
        internal var contentView: View? = null
        internal var themeResId: Int

        internal var animation: Int
        internal var paddingLeft: Int
        internal var paddingTop: Int
        internal var paddingRight: Int
        internal var paddingBottom: Int
        internal var cancelable: Boolean

        init {
            height = -11111
            width = -11111
            gravity = -11111
            cancelOnTouchOutside = false
            themeResId = R.style.dialog_style
            animation = -11111
            paddingLeft = -11111
            paddingTop = 0
            paddingRight = 0
            paddingBottom = 0
            cancelable = true
        }

        /**
         * The layout is inflated without a parent, so the root's layout_ attributes are dropped
         * and the window size comes from setSize.
         */
        fun setContentLayout(layoutRes: Int): Builder {
            contentView = LayoutInflater.from(context).inflate(layoutRes, null)
            return this
        }

        fun setSize(width: Int, height: Int): Builder {
            this.width = width
            this.height = height
            return this
        }

        fun setCancelOnTouchOutside(cancelOnTouchOutside: Boolean): Builder {
            this.cancelOnTouchOutside = cancelOnTouchOutside
            return this
        }

        fun setGravity(gravity: Int): Builder {
            this.gravity = gravity
            return this
        }

        fun setAnimation(animation: Int): Builder {
            this.animation = animation
            return this
        }

        /**
         * Converts dp to pixels with dpToPx. Any call, even with all zeros, makes onCreate apply
         * the padding.
         */
        fun setPadding2(
            paddingLeft: Int,
            paddingTop: Int,
            paddingRight: Int,
            paddingBottom: Int
        ): Builder {
            this.paddingLeft = dpToPx(context, paddingLeft.toFloat())
            this.paddingTop = dpToPx(context, paddingTop.toFloat())
            this.paddingRight = dpToPx(context, paddingRight.toFloat())
            this.paddingBottom = dpToPx(context, paddingBottom.toFloat())
            return this
        }

        fun setCancelable2(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun create(): CustomDialog {
            return CustomDialog(this, themeResId)
        }
    }

    companion object {
        /**
         * Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 +
         * 0.5 = 8.0, so 8 px.
         */
        fun dpToPx(context: Context, dp: Float): Int {
            val scale = context.resources.displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
    }
}
