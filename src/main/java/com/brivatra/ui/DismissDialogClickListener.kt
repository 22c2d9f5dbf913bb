package com.brivatra.ui

import android.view.View
import com.brivatra.utils.CustomDialog

/**
 * Description:点击后关闭对话框
 */
internal class DismissDialogClickListener(private val dialog: CustomDialog) : View.OnClickListener{

	override fun onClick(v: View?) {
		dialog.dismissSafely()
	}
}
