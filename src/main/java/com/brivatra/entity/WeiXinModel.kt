/*
 * Holds payment request fields; Gson maps packageX to the JSON key package, a Kotlin keyword.
 */
package com.brivatra.entity

import com.google.gson.annotations.SerializedName

class WeiXinModel {

    var timestamp: String? = null
    var sign: String? = null
    var prepayid: String? = null
    var partnerid: String? = null
    var appid: String? = null
    @SerializedName("package")
    var packageX: String? = null
    var noncestr: String? = null
}
