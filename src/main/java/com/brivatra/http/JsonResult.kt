package com.brivatra.http

/**
 * The envelope every api/v1 call answers with: code tells success or the error (see HttpUtils),
 * msg is the text shown for an error, and data is the payload typed by the RetrofitService method.
 */
class JsonResult<T> {
    var code: Int = 0
    var msg: String = ""
    var data: T? = null
}
