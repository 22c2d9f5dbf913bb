package com.brivatra.ui

import android.view.View

import com.brivatra.utils.CustomDialog

/**
 * Any click on the attached view only dismisses the dialog, whichever view it is.
 */
class ReloadClickListener(private val dialog: CustomDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismissSafely()
    }
}
