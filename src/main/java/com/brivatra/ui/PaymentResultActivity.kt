/*
 * Shows a payment result screen whose title and message come from the "title" and "pay" intent
 * extras, with one button that closes it.
 */
package com.brivatra.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.brivatra.R
import com.brivatra.app.AppManager
import com.brivatra.base.BaseActivity

/**
 * 支付结果
 */
@SuppressLint("Registered")
class PaymentResultActivity(private val layoutRes: Int = R.layout.activity_payment_result) : BaseActivity() {
    override fun getLayoutId(): Int {
        return layoutRes
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives null, which the TextView shows as empty text.
        findViewById<TextView>(R.id.include_tv_title).setText(intent.getStringExtra("title"))
        findViewById<TextView>(R.id.tv).setText(intent.getStringExtra("pay"))
        findViewById<TextView>(R.id.bt_next).setOnClickListener{
            // Closes this screen.
            AppManager.getInstance().finishTop()
        }
    }
}
