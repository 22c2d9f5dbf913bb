package com.brivatra.utils

/**
 * The keys of the values kept in AppPreferences and AppCache. Every screen that writes or reads a
 * value uses the one key here.
 */
object PrefKeys {

    // 是否已登录（Boolean）
    fun loggedInKey() = "isLogin"

    // 登录 token（String），每个请求的 header "token" 带上
    fun tokenKey() = "token"

    // 七牛文件域名（String），上传后的图片地址前缀
    fun qiniuDomainKey() = "qiniuDomain"

    // 登录的手机号（String）
    fun phoneKey() = "phone"

    // 是否已设置登录密码（Int，1 已设置，0 未设置）
    fun loginPswSetKey() = "isSetLoginPsw"

    // 是否已设置支付密码（Int，1 已设置，0 未设置）
    fun payPswSetKey() = "isSetPayPsw"

    // 设置登录密码的提示（Int，换了账号登录时为 0，提示过后为 1）
    fun pwdPromptKey() = "pwdPrompt"

    // 用户信息（AppCache，LoginModel 的 JSON）
    fun userInfoKey() = "userInfo"

    // Token 过期后正在登录页（Boolean），登录页关闭时清除
    fun tokenExpiredKey() = "tokenExpired"

    // 是否已看过引导页（Int，0 首次启动）
    fun getFirstKey() = "first"

    // 物流公司是否已存入数据库（Boolean）
    fun logisticsSavedKey() = "logisticsSaved"

    // 地区列表是否已保存（Boolean）
    fun areaSavedKey() = "areaSaved"

    // 地区列表（AppCache）
    fun areaListKey() = "areaList"

    // 钱包余额（Float）
    fun walletBalanceKey() = "walletBalance"

    // 购物车需要刷新（Boolean）
    const val reloadCart = "reloadCart"

    // 购物车需要切换标签（Boolean）
    const val switchTab = "switchTab"
}
