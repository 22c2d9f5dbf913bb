package com.brivatra.entity

/**
 * One page of messages, with the same paging fields as the other list models.
 */
class MessageListModel {
    var total = 0
    var records: List<RecordsBean>? = null

    class RecordsBean {
        var id = 0
        var title: String? = null
        /**
         * HTML text.
         */
        var content: String? = null
        var createTime: String? = null
    }
}
