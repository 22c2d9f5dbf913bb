/*
 * Holds one order in full: times for creation, payment, sending and receipt, fee totals, an
 * after-sale flag, and nested shipping address, shop and item objects. Its nested classes share
 * names with those in MyOrderModel but are separate types, so moving data between the two means
 * copying field by field. The address here also carries province, city and country codes and
 * names, and items add commentStatus. Every class implements Serializable so the whole graph can
 * go through Java serialization.
 */
package com.brivatra.entity

import java.io.Serializable

class OrderDetailsModel : Serializable {
    var id = 0
    var orderNum: String? = null
    var orderType = 0
    var orderSn: String? = null
    var orderStatus: String? = null
    /**
     * Times are kept as raw strings; this class does no parsing or format checking.
     */
    var createTime: String? = null
    var sendTime: String? = null
    var payTime: String? = null
    var recevingTime: String? = null
    var totalFee = 0f
    var totalRmbFee = 0f
    var totalXbFee = 0f
    var afterSale = false
    var addressId = 0
    var logisticsNum: String? = null
    var shippingAddress: ShippingAddressBean? = null
    var shop: shopBean? = null
    var orderItems: ArrayList<OrderItemsBean>? = null

    class ShippingAddressBean : Serializable {
        var id = 0
        var receiverName: String? = null
        var receiverPhone: String? = null
        var provinceCode: String? = null
        var cityCode: String? = null
        var countryCode: String? = null
        var provinceName: String? = null
        var cityName: String? = null
        var countryName: String? = null
        var receiverAddress: String? = null
        var isDefault: Int = 0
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

    class OrderItemsBean : Serializable {
        /**
         * auditStatus 0: 未送审,1:送审中,2:审核通过,3:审核不通过
         * auditingStatus 审核退回理由或者申请售后理由
         * commentStatus 评价状态 0表示未评价，1表示已经评价
         * status 售后状态 1:售后中,2:售后审核通过,3:售后已驳回,4:已送回,5:已收回,6:超价补差异常,7:差价已补,8:已重新入库,9换货无货,10售后完成
         */
        var id = 0
        var type = 0
        var productId = 0
        var productName: String? = null
        var productImg: String? = null
        var quantity = 0
        var status = 0
        var deducXbNum = 0
        var unitPrice = 0f
        /**
         * Float here, whereas the matching item fields in MyOrderModel are Int.
         */
        var paymentXbFee = 0f
        var paymentFee = 0f
        var afterSaleStatus = 0
        var auditStatus: Int = 0
        var auditingStatus: String? = null
        var commentStatus: Int = 0
    }
}
