/*
 * Holds one proxy area's picture, level, region names and income balance.
 */
package com.brivatra.entity

/**
 * 代理区域. incomeBalance is in hundredths.
 */
class ProxyListModel {
    var headImgUrl: String? = null
    var level = 0
    var provinceName: String? = null
    var cityName: String? = null
    var countryName: String? = null
    var incomeBalance = 0
}
