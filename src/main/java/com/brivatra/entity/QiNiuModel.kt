package com.brivatra.entity

/**
 * The reply of a Qiniu form upload.
 */
class QiNiuModel {
    var key: String? = null
    var hash: String? = null
}
