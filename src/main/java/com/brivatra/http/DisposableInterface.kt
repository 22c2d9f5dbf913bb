package com.brivatra.http

import io.reactivex.disposables.Disposable

/**
 * Implemented by the screens that start requests: HttpUtils hands each request's Disposable here
 * when it starts and takes it back when it ends, so a screen can dispose what is still running
 * when it is destroyed.
 */
interface DisposableInterface {
    fun addDispose(d: Disposable)
    fun removeDispose(d: Disposable)
}
