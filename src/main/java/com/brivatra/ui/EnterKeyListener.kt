/*
 * Swallows Enter by reporting its key-up event as handled; Enter key-down and every other key
 * return false for default handling.
 */
package com.brivatra.ui

import android.view.KeyEvent
import android.view.View

object EnterKeyListener : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        //屏蔽回车键
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return if (event.action == KeyEvent.ACTION_UP) {
                true
            } else false
        }
        return false
    }
}
