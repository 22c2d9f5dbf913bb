package com.brivatra.entity

/**
 * WeChat's access_token reply, not wrapped in JsonResult.
 */
class WeiXinModel2 {
    var access_token: String? = null
    var openid: String? = null
}
