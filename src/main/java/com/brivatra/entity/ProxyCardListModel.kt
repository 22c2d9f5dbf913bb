package com.brivatra.entity

/**
 * 代理卡. type 0:普通代理 1:钻石代理 2:创业代理; amount in hundredths.
 */
class ProxyCardListModel {
    var id = 0
    var name: String? = null
    var type = 0
    var amount = 0
}
