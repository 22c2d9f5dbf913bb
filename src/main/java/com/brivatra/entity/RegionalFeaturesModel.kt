package com.brivatra.entity

/**
 * 地域特色专区. id is the parent id of the zone's categories; isBool marks the highlighted entry.
 */
class RegionalFeaturesModel {
    var id = 0
    var name: String? = null
    var isBool: Boolean = false
}
