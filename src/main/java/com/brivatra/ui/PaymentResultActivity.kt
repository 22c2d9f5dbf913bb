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
        (findViewById(R.id.include_tv_title) as TextView).setText(intent.getStringExtra("title"))
        (findViewById(R.id.tv) as TextView).setText(intent.getStringExtra("pay"))
        (findViewById(R.id.bt_next) as TextView).setOnClickListener{
            // Closes this screen.
            AppManager.getInstance().finishTop()
        }
    }
}
