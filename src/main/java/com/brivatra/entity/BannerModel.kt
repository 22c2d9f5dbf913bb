package com.brivatra.entity

/**
 * 首页轮播广告. A null or empty link makes the banner inert.
 */
class BannerModel {
    var title: String? = null
    var picUrl: String? = null
    var link: String? = null
}
