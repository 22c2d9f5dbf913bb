/*
 * Holds a single search record's keyword, which may be null.
 */
package com.brivatra.entity

/**
 * 搜索记录
 */
class SearchForModel {
    var keyWord: String? = null
}
