package com.brivatra.entity

/**
 * 首页菜单分类, also the children returned for a parent id.
 */
class CategoryDtoModel {
    var id: Int = 0
    var name: String? = null
    var iconUrl: String? = null
}
