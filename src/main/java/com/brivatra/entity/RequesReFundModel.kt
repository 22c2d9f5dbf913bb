/*
 * Holds one refund reason as an id and its text.
 */
package com.brivatra.entity

/**
 * 退款原因
 */
class RequesReFundModel {
    var id = 0
    var content: String? = null
}
