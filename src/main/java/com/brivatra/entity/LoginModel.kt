/*
 * Holds the account data for a logged-in user: a token, balances, and binding and password-set
 * flags as Ints, profile strings, region codes and names, and VIP details. Every property is
 * declared in the primary constructor, and toString prints them all as JSON-like text.
 */
package com.brivatra.entity

import com.google.gson.annotations.SerializedName

class LoginModel(
        @SerializedName("headImgUrl") var headImgUrl: String,
        @SerializedName("incomeBanlance") var incomeBanlance: Int,
        @SerializedName("banlance") var banlance: Int,
        @SerializedName("bindAli") var bindAli: Int,
        @SerializedName("bindWx") var bindWx: Int,
        @SerializedName("isSetLoginPsw") var isSetLoginPsw: Int,
        @SerializedName("isSetPayPsw") var isSetPayPsw: Int,
        @SerializedName("nickname") var nickname: String,
        @SerializedName("parentNickname") var parentNickname: String,
        @SerializedName("parentPhone") var parentPhone: String,
        @SerializedName("phone") var phone: String,
        @SerializedName("qinNiuDomain") var qinNiuDomain: String,
        @SerializedName("spreadQrcodeUrl") var spreadQrcodeUrl: String,
        @SerializedName("token") var token: String,
        @SerializedName("userName") var userName: String,
        @SerializedName("xbBanlance") var xbBanlance: Int,
        @SerializedName("collectNum") var collectNum: Int,
        @SerializedName("provinceCode") var provinceCode: String,
        @SerializedName("provinceName") var provinceName: String,
        @SerializedName("cityCode") var cityCode: String,
        @SerializedName("cityName") var cityName: String,
        @SerializedName("countryCode") var countryCode: String,
        @SerializedName("countryName") var countryName: String,
        @SerializedName("vipId") var vipId: Int,
        @SerializedName("vipName") var vipName: String,
        @SerializedName("vipPicUrl") var vipPicUrl: String
) {


    // Writes all 26 properties in its own order, starting with token, not in constructor order.
    // Int properties appear bare and String properties appear inside quotes without escaping; for
    // example, bindAli 1 and nickname A give ,"bindAli":1 and ,"nickname":"A".
    override fun toString(): String {
        return "{" +
                "\"token\":\"" + token + '\"'.toString() +
                ",\"bindAli\":" + bindAli +
                ",\"bindWx\":" + bindWx +
                ",\"isSetLoginPsw\":" + isSetLoginPsw +
                ",\"isSetPayPsw\":" + isSetPayPsw +
                ",\"incomeBanlance\":" + incomeBanlance +
                ",\"banlance\":" + banlance +
                ",\"headImgUrl\":\"" + headImgUrl + '\"'.toString() +
                ",\"nickname\":\"" + nickname + '\"'.toString() +
                ",\"userName\":\"" + userName + '\"'.toString() +
                ",\"phone\":\"" + phone + '\"'.toString() +
                ",\"parentNickname\":\"" + parentNickname + '\"'.toString() +
                ",\"spreadQrcodeUrl\":\"" + spreadQrcodeUrl + '\"'.toString() +
                ",\"qinNiuDomain\":\"" + qinNiuDomain + '\"'.toString() +
                ",\"parentPhone\":\"" + parentPhone + '\"'.toString() +
                ",\"xbBanlance\":" + xbBanlance +
                ",\"collectNum\":" + collectNum +
                ",\"provinceCode\":\"" + provinceCode + '\"'.toString() +
                ",\"provinceName\":\"" + provinceName + '\"'.toString() +
                ",\"cityCode\":\"" + cityCode + '\"'.toString() +
                ",\"cityName\":\"" + cityName + '\"'.toString() +
                ",\"countryCode\":\"" + countryCode + '\"'.toString() +
                ",\"countryName\":\"" + countryName + '\"'.toString() +
                ",\"vipId\":" + vipId +
                ",\"vipName\":\"" + vipName + '\"'.toString() +
                ",\"vipPicUrl\":\"" + vipPicUrl + '\"'.toString() +
                '}'.toString()
    }
}
