/*
 * Runnable that cancels the toast ToastUtils holds, if there is one.
 */
package com.brivatra.utils

class ToastCanceler : Runnable {
    override fun run() {
        ToastUtils.getToast()?.cancel()
    }
}
