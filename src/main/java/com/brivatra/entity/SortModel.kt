package com.brivatra.entity

/**
 * 商品分类. bool marks the selected category; SortFragment sets it through setBool.
 */
class SortModel {
    var id = 0
    var name: String? = null
    private var bool: Boolean = false

    val isBool: Boolean
        get() = bool

    fun setBool(bool: Boolean) {
        this.bool = bool
    }
}
