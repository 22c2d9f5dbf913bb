package com.brivatra.entity

/**
 * One page of collected goods. id is the product, collectId the collection entry to delete.
 */
class MyCollectonModel {
    var total = 0
    var records: List<RecordsBean>? = null

    class RecordsBean {
        var id = 0
        var collectId = 0
        var name: String? = null
        var showPicUrls: String? = null
        var unitPrice = 0f
        var auditStatus = 0
    }
}
