package com.brivatra.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.view.animation.Animation
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher

/**
 * Rolls through a list of texts: each stays for the still time, then rolls out upwards while the
 * next rolls in from below, and after the last the first comes again. A tap reports the position
 * of the text shown.
 */
class VerticalTextview(context: Context, attrs: AttributeSet? = null) : TextSwitcher(context, attrs), ViewSwitcher.ViewFactory {

    private var textSize = 14f
    private var textPadding = 5
    private var textColor = Color.BLACK
    private var stillTime = 2000L
    // The item shown now; -1 before the first one.
    private var currentIndex = -1
    private val textList = ArrayList<String>()
    private val scrollHandler = Handler(Looper.getMainLooper())

    private val scrollTask = object : Runnable {
        override fun run() {
            if (textList.isNotEmpty()) {
                currentIndex = (currentIndex + 1) % textList.size
                setText(textList[currentIndex])
            }
            scrollHandler.postDelayed(this, stillTime)
        }
    }

    constructor(context: Context) : this(context, null)

    init {
        setFactory(this)
    }

    override fun makeView(): View {
        val tv = TextView(context)
        tv.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        tv.maxLines = 1
        tv.setPadding(textPadding, textPadding, textPadding, textPadding)
        tv.setTextColor(textColor)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        return tv
    }

    /**
     * Size in sp, padding in px on every side, and colour of the text.
     */
    fun setTextStyle(textSize: Float, padding: Int, textColor: Int) {
        this.textSize = textSize
        this.textPadding = padding
        this.textColor = textColor
        for (i in 0 until childCount) {
            val tv = getChildAt(i) as TextView
            tv.setPadding(padding, padding, padding, padding)
            tv.setTextColor(textColor)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        }
    }

    /**
     * How long each text stays, in milliseconds.
     */
    fun setTextStillTime(time: Long) {
        stillTime = time
    }

    /**
     * How long the roll from one text to the next takes, in milliseconds.
     */
    fun setAnimTime(animDuration: Long) {
        inAnimation = rollAnimation(1f, 0f, 0f, 1f, animDuration)
        outAnimation = rollAnimation(0f, -1f, 1f, 0f, animDuration)
    }

    private fun rollAnimation(fromY: Float, toY: Float, fromAlpha: Float, toAlpha: Float, duration: Long): Animation {
        val set = AnimationSet(true)
        set.addAnimation(TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY))
        set.addAnimation(AlphaAnimation(fromAlpha, toAlpha))
        set.duration = duration
        return set
    }

    /**
     * Replaces the texts; the next startAutoScroll begins again with the first.
     */
    fun setTextList(titles: ArrayList<String>) {
        textList.clear()
        textList.addAll(titles)
        currentIndex = -1
    }

    /**
     * Shows the next text at once, then rolls on after each still time.
     */
    fun startAutoScroll() {
        scrollHandler.removeCallbacks(scrollTask)
        scrollHandler.post(scrollTask)
    }

    fun stopAutoScroll() {
        scrollHandler.removeCallbacks(scrollTask)
    }

    /**
     * The listener gets the position in the text list of the text shown when tapped.
     */
    fun setOnItemClickListener(listener: (Int) -> Unit) {
        setOnClickListener {
            if (currentIndex >= 0 && currentIndex < textList.size) {
                listener(currentIndex)
            }
        }
    }
}
