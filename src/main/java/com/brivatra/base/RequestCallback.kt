package com.brivatra.base

import com.brivatra.http.JsonResult
import java.util.Objects

/**
 * 请求回调处理接口
 * 约定回调函数形式
 */
interface RequestCallback {
    /**
     * 开始请求时回调
     *
     * @param requestCode,唯一标示请求数据类型编号 用于分发不同请求的处理方式
     */
    fun onStartLoading(requestCode:Int)

    /**
     * 请求数据完成后回调
     *
     * @param requestCode,唯一标示请求数据类型编号 用于分发不同请求的处理方式
     */
    fun onStopLoading(requestCode:Int)

    /**
     * 请求成功时回调
     *
     * @param result,
     * @param requestCode
     */
    fun onSuccess(result: JsonResult<Objects>,requestCode:Int)

    /**
     * Token过期 回调
     *
     * @param requestCode,唯一标示请求数据类型编号 用于分发不同请求的处理方式
     */
    fun onTokenExpried(requestCode:Int)

    /**
     * 返回错误码时回调
     * @param message 信息
     * @param code 返回码
     * @param requestCode 请求码，用于标识请求
     */
    fun onCodeError(message:String,code:Int,requestCode:Int)


}
