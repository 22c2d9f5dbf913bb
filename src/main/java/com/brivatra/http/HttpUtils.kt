package com.brivatra.http

import com.brivatra.base.RequestCallback
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.Objects

/**
 * Runs a request off the main thread and reports it to the screen on the main thread, tagged with
 * the caller's requestCode: onStartLoading, then onSuccess followed by onStopLoading, so a screen
 * ends its loading view knowing what onSuccess loaded. Any other outcome reports onStopLoading
 * first and then onTokenExpried or onCodeError, so the empty or retry view a screen shows for an
 * error stays up.
 */
class HttpUtils {
    companion object {
        // 请求成功
        private const val SUCCESS = 200
        // Token过期，需重新登录
        private const val TOKEN_EXPIRED = 10010002
        // 网络连接失败，界面显示重试
        private const val NETWORK_ERROR = 100000
        // 服务器出错或返回数据无法解析
        private const val UNKNOWN_ERROR = 99990000

        fun <T> post(observable: Observable<JsonResult<T>>, callback: RequestCallback, disposables: DisposableInterface, requestCode: Int) {
            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<JsonResult<T>> {
                    private var disposable: Disposable? = null
                    private var stopped = false

                    private fun stopLoading() {
                        if (!stopped) {
                            stopped = true
                            callback.onStopLoading(requestCode)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.addDispose(d)
                        callback.onStartLoading(requestCode)
                    }

                    override fun onNext(result: JsonResult<T>) {
                        when (result.code) {
                            SUCCESS -> {
                                @Suppress("UNCHECKED_CAST")
                                callback.onSuccess(result as JsonResult<Objects>, requestCode)
                            }
                            TOKEN_EXPIRED -> {
                                stopLoading()
                                callback.onTokenExpried(requestCode)
                            }
                            else -> {
                                stopLoading()
                                callback.onCodeError(result.msg, result.code, requestCode)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        disposables.removeDispose(disposable!!)
                        stopLoading()
                        if (e is IOException) {
                            callback.onCodeError("网络连接失败，请检查网络", NETWORK_ERROR, requestCode)
                        } else {
                            callback.onCodeError("服务器繁忙，请稍后再试", UNKNOWN_ERROR, requestCode)
                        }
                    }

                    override fun onComplete() {
                        disposables.removeDispose(disposable!!)
                        stopLoading()
                    }
                })
        }
    }
}
