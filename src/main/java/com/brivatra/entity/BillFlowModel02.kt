/*
 * Holds one page of amount records with paging counters, a balance string, and float income and
 * expend sums; BillFlowModel01 reuses RecordsBean.
 */
package com.brivatra.entity

class BillFlowModel02 {
    var balance: String? = null
    var current = 0
    var expend: Float = 0.toFloat()
    var income: Float = 0.toFloat()
    var pages = 0
    var isSearchCount = false
    var size = 0
    var total = 0
    var records: List<RecordsBean>? = null

    class RecordsBean {
        var amount: Float = 0.toFloat()
        var dateTime: String? = null
        var year: String? = null
        var orderSn: String? = null
        var type: Int = 0
    }
}
