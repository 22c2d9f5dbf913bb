/*
 * Holds one shop's details, with the same fields as the cart's nested shopBean class.
 */
package com.brivatra.entity

class StoreDetailsModel {
    var chargeName: String? = null
    var custoPhone: String? = null
    var id: Int = 0
    var shopIntroduce: String? = null
    var shopLicenseNum: String? = null
    var shopLogoUrl: String? = null
    var shopName: String? = null
}
