/*
 * Carries app version data; isForce and isNotify are Int values, not Booleans.
 */
package com.brivatra.entity

/**
 * 更新
 */

class VersionModel {

    var versionNum: String? = null
    var isForce: Int = 0
    var isNotify: Int = 0
    var appUrl: String? = null
    var appType: Int = 0
    var instructions: String? = null

}
