/*
 * Holds a list of orders and the counters that go with it, as mutable fields that start at zero,
 * false or null. Each order in records carries its shop, its shipping address and its item lines
 * as nested objects. Every class in the tree implements Serializable, because Java serialization
 * of an outer object fails if any reachable field value is not serializable.
 */
package com.brivatra.entity

import java.io.Serializable

class MyOrderModel : Serializable {
    var total = 0
    var size = 0
    var current = 0
    /**
     * Kotlin exposes an is-prefixed Boolean property through isSearchCount() and setSearchCount(),
     * so bean-style mappers see the name searchCount.
     */
    var isSearchCount = false
    var pages = 0
    var records: List<RecordsBean>? = null

    class RecordsBean : Serializable {
        var id = 0
        var orderNum: String? = null
        var orderType = 0
        var orderSn: String? = null
        var orderStatus: String? = null
        var createTime: String? = null
        var recevingTime: String? = null
        /**
         * These totals are Float, while the item fields paymentXbFee and paymentFee below are Int,
         * unlike their Float versions in OrderDetailsModel.
         */
        var totalRmbFee = 0f
        var totalXbFee = 0f
        var totalFee = 0f
        var addressId = 0
        var logisticsNum: String? = null
        var producerId = 0
        var shop: shopBean? = null
        var shippingAddress: ShippingAddressBean? = null
        var orderItems: ArrayList<OrderItemsBean>? = null

        class OrderItemsBean : Serializable {
            /**
             * auditStatus 0: 未送审,1:送审中,2:审核通过,3:审核不通过
             * auditingStatus 审核退回理由或者申请售后理由
             * status 售后状态 1:售后中,2:售后审核通过,3:售后已驳回,4:已送回,5:已收回,6:超价补差异常,7:差价已补,8:已重新入库,9换货无货,10售后完成
             */
            var id = 0
            var type = 0
            var productId = 0
            var productName: String? = null
            var productImg: String? = null
            var quantity = 0
            /**
             * Numeric fields default to 0, so an absent value cannot be told apart from a real
             * zero.
             */
            var status = 0
            var deducXbNum = 0
            var unitPrice = 0f
            var paymentXbFee = 0
            var paymentFee = 0
            var afterSaleStatus = 0
            var auditStatus =0
            var auditingStatus: String? = null
        }

        class shopBean : Serializable {
            var id = 0
            var shopName: String? = null
            var shopIntroduce: String? = null
            var shopLogoUrl: String? = null
            var shopLicenseNum: String? = null
            var custoPhone: String? = null
            var chargeName: String? = null
        }

        class ShippingAddressBean : Serializable {
            var id = 0
            var receiverName: String? = null
            var receiverPhone: String? = null
            var isDefault = 0
            var receiverAddress: String? = null
        }
    }
}
