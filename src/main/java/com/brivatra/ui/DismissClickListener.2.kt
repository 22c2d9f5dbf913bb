package com.brivatra.ui

import android.view.View
import com.brivatra.utils.CustomDialog

/**
 * Closes the dialog it was given on any click, here the popup's close icon.
 */
class DismissClickListener(private val dialog: CustomDialog) : View.OnClickListener{

    override fun onClick(v: View?) {
        dialog.dismissSafely()
    }
}
