/*
 * Forwards a click on any view to dismissSafely of the dialog given at construction.
 */
package com.brivatra.ui

import android.view.View
import com.brivatra.utils.CustomDialog

internal class DismissClickListener(private val dialog: CustomDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismissSafely()
    }
}
