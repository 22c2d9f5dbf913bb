package com.brivatra.entity

/**
 * One page of withdrawals, with the same paging fields as the other list models.
 */
class WithdrawalsRecordModel {
    var total = 0
    var records: List<RecordsBean>? = null

    class RecordsBean {
        /**
         * 提现方式 0微信 其他支付宝
         */
        var type = 0
        var account: String? = null
        /**
         * 审核状态 0审核中 1提现成功 其他提现失败
         */
        var status = 0
        var amount = 0f
        var withdrawSn: String? = null
        var createTime: String? = null
    }
}
