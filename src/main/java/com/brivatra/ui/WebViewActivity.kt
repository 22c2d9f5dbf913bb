/*
 * Displays either a URL or an HTML string passed as intent extras, under a title bar whose top
 * spacer is sized to the status bar. The back image clears the title and injects a BACK key press,
 * which reaches onKeyDown: while the web view has history it goes back a page, and otherwise the
 * activity handles BACK as usual. URL pages get a client that keeps each navigation inside the
 * view and cancels loads on certificate errors. HTML content is zoomable and fitted to the screen.
 * The web view is paused and resumed with the activity, reloaded on every resume and destroyed in
 * onDestroy.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.app.Instrumentation
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.brivatra.R
import com.brivatra.base.BaseActivity
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_web.*

@SuppressLint("Registered")
class WebViewActivity(private val layoutId: Int = R.layout.activity_web) : BaseActivity() {

    override fun getLayoutId(): Int {
        return layoutId
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFormat(PixelFormat.TRANSLUCENT)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        try {
            // Build.VERSION.SDK is a string; if it does not parse, the catch leaves hardware
            // acceleration unset.
            val sdkInt = Build.VERSION.SDK.toInt()
            if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            }
        } catch (localException: Exception) {

        }

        val viewTop = findViewById<View>(R.id.view_top)
        var layoutParams = viewTop.layoutParams
        // The height equals getStatusBarHeight, so the content starts below the status bar.
        layoutParams.height = getStatusBarHeight()
        viewTop.layoutParams = layoutParams
        viewTop.visibility = View.VISIBLE


        // Either url or html is expected; url takes priority when both are present.
        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")
        val html = intent.getStringExtra("html")


        findViewById<TextView>(R.id.include_tv_title).text = title
        findViewById<ImageView>(R.id.include_img_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val textView = findViewById<TextView>(R.id.include_tv_title)
                textView.text = ""
                // Sends a key event instead of finishing directly, so the web history check in
                // onKeyDown still applies.
                sendKeyCode(KeyEvent.KEYCODE_BACK)
            }
        })



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // lollipop
            webview.settings.mixedContentMode = 0
        }


        if (url == null) {
            // Only the HTML path gets these settings; a URL page keeps the defaults.
            webview.settings.setSupportZoom(true) // 设置可以支持缩放
            webview.settings.builtInZoomControls = true // 设置出现缩放工具
            webview.settings.displayZoomControls = false
            webview.settings.loadWithOverviewMode = true
            webview.settings.useWideViewPort = true
            // Starts at 25 percent of normal size; the user can zoom with gestures, because the
            // on-screen zoom buttons are hidden.
            webview.setInitialScale(25)
            // With a null base URL and history URL, the string is rendered as UTF-8 HTML.
            webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        } else {
            // app.server, when set, stands in for the page's own server, as it does for the api
            webview.loadUrl(System.getProperty("app.server")?.let { url.replaceFirst(Regex("^\\w+://[^/]+/?"), it.trim().trimEnd('/') + "/") } ?: url)
            webview.webViewClient = SslProceedWebViewClient()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseWebView()
    }

    override fun onPause() {
        super.onPause()
        pauseWebView()
    }

    override fun onResume() {
        super.onResume()
        resumeWebView()
    }

    /**
     * 释放资源
     *
     */
    private fun releaseWebView() {
        if (webview != null) {
            webview.removeAllViews()
            webview.destroy()
        }
    }

    /**
     * 暂停webview
     *
     */
    private fun pauseWebView() {
        if (webview == null) {
            return
        }

        webview.onPause()
    }

    /**
     * 恢复webview
     *
     */
    private fun resumeWebView() {
        if (webview == null) {
            return
        }

        // Reload runs on every resume, including the first one right after onCreate, so the page
        // is fetched again whenever the activity comes back.
        webview.reload()
        webview.onResume()
    }


    private fun sendKeyCode(keyCode: Int) {
        KeyInjectThread(keyCode).start()
    }

    // Instrumentation.sendKeyDownUpSync throws when called on the main thread, so the key is sent
    // from this thread; failures are only printed.
    private class KeyInjectThread(private val keyCode: Int) : Thread() {

        override fun run() {
            try {
                val inst = Instrumentation()
                inst.sendKeyDownUpSync(keyCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Loading each URL itself and returning true keeps links inside this web view instead of
    // handing them to another app.
    private class SslProceedWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(webView: WebView?, s: String?): Boolean {
            Log.i("xxxxxxxxxxxxxxx", "shouldOverrideUrlLoading:     ${s!!}")
            webView!!.loadUrl(s)
            return true
        }

        override fun onPageFinished(webView: WebView?, s: String?) {
            super.onPageFinished(webView, s)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
            // Refuse pages whose certificate could not be verified
            handler.cancel()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Clears the title before stepping back; returning true consumes the key, so the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            val textView = findViewById<TextView>(R.id.include_tv_title)
            textView.text = ""
            webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
