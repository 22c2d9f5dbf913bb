package com.brivatra.entity

/**
 * 物流轨迹. The newest entry comes first.
 */
class LogisticsDetailsModel {
    var data: List<DataBean>? = null

    class DataBean {
        var time: String? = null
        var context: String? = null
    }
}
