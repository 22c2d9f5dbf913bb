package com.brivatra.entity

/**
 * 物流公司: its code and name, as MainActivity stores them in the LogisticsList table.
 */
class LogisticsListModel {
    var code: String? = null
    var name: String? = null
}
