package com.brivatra.utils

/**
 * The map Alipay's payV2 returns. parseResult reads it; resultStatus is "9000" for a paid order.
 */
class PayResult(private val rawResult: Map<String, String>) {

    var resultStatus: String = ""
        private set

    fun parseResult() {
        resultStatus = rawResult["resultStatus"] ?: ""
    }
}
