/*
 * Holds one page of member entries, each with a head image URL, a nickname and a phone, plus
 * paging counters.
 */
package com.brivatra.entity

class MyMembersModel {

    var current = 0
    var pages = 0
    var isSearchCount = false
    var size = 0//每页记录数
    var total = 0//总记录数
    var records: List<RecordsBean>? = null

    class RecordsBean {
        var headImgUrl: String? = null
        var nickname: String? = null
        var phone: String? = null
    }

}
