package com.brivatra.ui

import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import com.brivatra.utils.ToastUtils

/**
 * Description:observer of the permission request result, shows a hint when denied.
 */
class PermissionResultObserver : Observer<Boolean> {
	override fun onComplete() {

	}

	override fun onSubscribe(d: Disposable) {
	}

	override fun onNext(o: Boolean) {
		onPermissionResult(o)
	}

	fun onPermissionResult(aBoolean: Boolean) {
		if (!aBoolean) {
			ToastUtils.showToast("您已禁止买卖呦获取权限,您可以在应用设置-权限设置重新打开")
		}
	}

	override fun onError(e: Throwable) {

	}
}
