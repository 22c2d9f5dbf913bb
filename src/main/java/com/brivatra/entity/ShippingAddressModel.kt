package com.brivatra.entity

import java.io.Serializable

/**
 * One page of addresses. RecordsBean is Serializable because it is handed on in intents.
 */
class ShippingAddressModel {
    var total = 0
    var records: List<RecordsBean>? = null

    class RecordsBean : Serializable {
        var id = 0
        var receiverName: String? = null
        var receiverPhone: String? = null
        var provinceCode: String? = null
        var provinceName: String? = null
        var cityCode: String? = null
        var cityName: String? = null
        var countryCode: String? = null
        var countryName: String? = null
        var receiverAddress: String? = null
        /**
         * 1:默认地址 0:非默认地址
         */
        var isDefault = 0
    }
}
