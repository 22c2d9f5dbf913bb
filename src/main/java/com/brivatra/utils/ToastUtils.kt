/*
 * Shows toasts from worker threads and builds a styled exit-prompt toast. showToast starts a
 * ToastThread, which prepares its own Looper, shows a toast and loops until the toast's view
 * detaches. quitWhenHidden then quits the Looper and the thread ends. displayMode chooses the
 * content: -1 shows the text, -2 shows it centered, and any other value is used as a string
 * resource id. showExitPrompt shows its toast directly on the calling thread, using a TextView as
 * the toast's view. getToast exposes the companion's toast field, which ToastCanceler cancels.
 */
package com.brivatra.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.brivatra.R
import com.brivatra.app.BaseApp

class ToastUtils {
    companion object {
        private var toast: Toast? = null
        /**
         * Handler() binds to the Looper of whichever thread first loads the companion, and it
         * throws if that thread has none.
         */
        private val handler = Handler()
        private val cancelRunnable = ToastCanceler()

        fun getToast(): Toast? {
            return toast
        }

        class ToastThread(
                private val context: Context,
                private val displayMode: Int,
                private var text: String = "") : Thread() {
            override fun run() {
                super.run()
                if (displayMode == -1) {
                    // Toast needs a Looper on the thread that shows it, so prepare() runs before
                    // makeText and loop() after show(); loop() returns once the toast is gone.
                    Looper.prepare()
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).apply { quitWhenHidden(this) }.show()
                    Looper.loop()
                } else if (displayMode == -2) {
                    Looper.prepare()
                    // Differs from mode -1 only in the centered gravity.
                    var toast: Toast = Toast.makeText(context, ""+text,
                            Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    quitWhenHidden(toast)
                    toast.show();
                    Looper.loop()
                } else {
                    Looper.prepare()
                    // displayMode is passed as a resource id here. An id that does not exist
                    // throws Resources.NotFoundException.
                    Toast.makeText(context, displayMode, Toast.LENGTH_SHORT).apply { quitWhenHidden(this) }.show()
                    Looper.loop()
                }
            }

            /** Quits this thread's Looper when the toast's view leaves the window, so the thread ends with it. */
            private fun quitWhenHidden(toast: Toast) {
                val looper = Looper.myLooper()
                // If the toast has no view, no listener is added, so nothing here quits the
                // Looper.
                toast.view?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    override fun onViewDetachedFromWindow(v: View) {
                        // quitSafely lets messages that are already due finish before loop()
                        // returns.
                        looper?.quitSafely()
                    }
                })
            }
        }

        fun showToast(text: String) {
            val applicationContext = BaseApp.appContext.applicationContext
            // The application context keeps the worker thread from holding an activity.
            ToastThread(applicationContext, -2, text).start()
        }

        @SuppressLint("NewApi")
        fun showExitPrompt(context: Context) {
            val toast = Toast(context.applicationContext)
            val promptView = TextView(context.applicationContext)
            promptView.text = "再点一次返回键退出示例应用"
            promptView.textSize = 14f
            promptView.alpha = 1f
            promptView.gravity = Gravity.CENTER
            promptView.height = MoneyFormatter.dpToPx(BaseApp.appContext, 40f)
            promptView.setTextColor(context.resources.getColor(android.R.color.white))
            promptView.background = context.resources.getDrawable(R.drawable.toast_exit_bg)
            // setPaddingRelative takes raw pixels, so the 30 here does not scale with density.
            promptView.setPaddingRelative(30, 0, 30, 0)
            promptView.gravity = Gravity.CENTER
            toast.view = promptView
            // The y offset of 250 px is measured up from the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 250)
            toast.duration = Toast.LENGTH_SHORT
            toast.show()
        }
    }
}
