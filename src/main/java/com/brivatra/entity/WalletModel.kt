/*
 * Holds wallet balances, withdrawal limits and rates. Amounts are Int while the three rates are
 * Float, and it implements Serializable so it can be passed whole.
 */
package com.brivatra.entity

import java.io.Serializable

class WalletModel:Serializable {

    var banlance: Int = 0
    var xbBanlance: Int = 0
    var incomeBanlance: Int = 0
    var bindWxAccount: String? = null
    var bindAliAccount: String? = null
    var yesterdayIncome: Int = 0
    var minWithdrawAmount: Int = 0
    var maxWithdrawAmount: Int = 0
    var todayCanWithdrawAmount: Int = 0
    var channelRate: Float = 0.toFloat()
    var taxRate: Float = 0.toFloat()
    var serviceRate: Float = 0.toFloat()
}
