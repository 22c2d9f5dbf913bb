package com.brivatra.entity

/**
 * One page of a product's evaluations, with the same paging fields as the other list models.
 */
class AllEvaluationModel {
    var total = 0
    var records: List<RecordsBean>? = null

    class RecordsBean {
        var headImgUrl: String? = null
        var nickname: String? = null
        var createTime: String? = null
        var content: String? = null
        /**
         * 星级（1-5）
         */
        var star = 0
        /**
         * Comma-separated picture urls; empty when the evaluation has no pictures.
         */
        var picUrls: String? = null
    }
}
