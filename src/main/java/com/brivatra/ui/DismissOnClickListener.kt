package com.brivatra.ui

import android.view.View
import com.brivatra.utils.CustomDialog

/**
 * Dismisses the dialog it was given on any click of the view it is attached to.
 */
internal class DismissOnClickListener(private val dialog: CustomDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismissSafely()
    }
}
