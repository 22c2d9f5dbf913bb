/*
 * Holds one page of after-sale records: paging counters plus a list of RecordsBean items. Each
 * item carries amounts, audit and status codes, product and logistics strings, and an optional
 * shopBean. Every number starts at 0 and every reference at null, so an object built without data
 * reads as empty.
 */
package com.brivatra.entity

import java.io.Serializable

class AfterSaleOrderModel : Serializable {
    var current = 0
    var pages = 0
    var isSearchCount = false
    var size = 0
    var total = 0
    var records: List<RecordsBean>? = null

    /**
     * RecordsBean and shopBean also implement Serializable because Java serialization of the outer
     * object follows records into each record's shop, and any non-serializable object on that path
     * throws NotSerializableException.
     */
    class RecordsBean : Serializable {
        var amount: Float = 0.toFloat()
        var applyTime: String? = null
        var auditStatus: Int = 0
        var auditingRemark: String? = null
        var status: Int = 0
        var auditingStatus: Int = 0
        var auditingTime: String? = null
        var id: Int = 0
        var logisticsNum: String? = null
        var orderNum: String? = null
        var orderRefundSn: String? = null
        var picUrls: String? = null
        var producerId: Int = 0
        var productId: Int = 0
        var productImg: String? = null
        var productName: String? = null
        var productType: Int = 0
        var quantity: Int = 0
        var refundReason: String? = null
        var shopStatus: Int = 0
        var type: Int = 0
        var unitPrice: Float = 0.toFloat()
        var xbQuantity: Int = 0
        var shop: shopBean? = null

        class shopBean : Serializable {

            var chargeName: String? = null
            var custoPhone: String? = null
            var id: Int = 0
            var shopIntroduce: String? = null
            var shopLicenseNum: String? = null
            var shopLogoUrl: String? = null
            var shopName: String? = null
        }
    }
}
