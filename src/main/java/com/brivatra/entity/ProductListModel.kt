/*
 * Holds a list of products with the same counters as MyOrderModel, each product carrying its shop
 * and one comment. None of these classes implements Serializable, so unlike the order models they
 * cannot go through Java object serialization.
 */
package com.brivatra.entity

class ProductListModel {
    var total = 0
    var size = 0
    var current = 0
    var isSearchCount = false
    var pages = 0
    var records: List<RecordsBean>? = null

    class RecordsBean {
        /**
         * collectStatus 是否已经收藏 1表示未收藏，非1表示已经收藏
         */
        var id = 0
        var productDetails: String? = null
        var name: String? = null
        var status = 0
        /**
         * Picture URLs are held in one string; this class does no splitting.
         */
        var showPicUrls: String? = null
        var unitPrice = 0f
        var rmbUnitPrice = 0
        var type = 0
        var deducXbNum = 0
        var categoryId = 0
        var auditStatus = 0
        var rakeBackAmount = 0
        var shop: shopBean? = null
        /**
         * Held as a String, so the rule in the comment above is a text comparison, and a null
         * value is not equal to "1".
         */
        var collectStatus: String? = null
        var goodsComment: GoodsCommentBean? = null
        var traceQrcodeUrl: String? = null

        class shopBean {
            var id = 0
            var shopName: String? = null
            var shopIntroduce: String? = null
            var shopLogoUrl: String? = null
            var shopLicenseNum: String? = null
            var custoPhone: String? = null
            var chargeName: String? = null
        }

        class GoodsCommentBean {
            var id = 0
            var nickname: String? = null
            var headImgUrl: String? = null
            var picUrls: String? = null
            var content: String? = null
            var createTime: String? = null
            var star = 0
        }
    }
}
