package com.brivatra.entity

/**
 * VIP卡. amount is in hundredths; hasBuy 1 marks the card the user holds.
 */
class VipCardModedl {
    var id = 0
    var name: String? = null
    var description: String? = null
    var picUrl: String? = null
    var amount = 0
    var hasBuy = 0
}
