package com.brivatra.http

import android.content.Context
import com.brivatra.utils.AppPreferences
import com.brivatra.utils.PrefKeys
import com.qiniu.android.common.AutoZone
import com.qiniu.android.common.FixedZone
import com.qiniu.android.common.Zone
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Builds the RetrofitService for one server: type 0 is the shop's api (RetrofitService.BaseUrl),
 * type 1 WeChat's (RetrofitService.WeiXinUrl). The system property app.server, when set, replaces
 * both addresses. One helper is kept per address. Requests to the shop's api carry the stored
 * login token in the header "token", read again for every request so a new login takes effect at
 * once.
 */
class RetrofitHelper private constructor(context: Context, serverType: Int, baseUrl: String) {

    var server: RetrofitService? = null
        private set

    init {
        AppPreferences.initialize(context)
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
        if (serverType == 0) {
            builder.addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("token", AppPreferences.getString(PrefKeys.tokenKey(), ""))
                    .build()
                chain.proceed(request)
            }
        }
        server = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(RetrofitService::class.java)
    }

    companion object {
        private val helpers = HashMap<String, RetrofitHelper>()

        @Synchronized
        fun getInstance(context: Context, serverType: Int): RetrofitHelper {
            var baseUrl = System.getProperty("app.server")
                ?: if (serverType == 1) RetrofitService.WeiXinUrl else RetrofitService.BaseUrl
            baseUrl = baseUrl.trim()
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/"
            }
            val key = "$serverType $baseUrl"
            var helper = helpers[key]
            if (helper == null) {
                helper = RetrofitHelper(context, serverType, baseUrl)
                helpers[key] = helper
            }
            return helper
        }

        /**
         * Qiniu's upload zone: the server that app.server names, like the api, or else Qiniu's own
         * lookup.
         */
        fun uploadZone(): Zone = System.getProperty("app.server")
            ?.let { FixedZone(arrayOf(URI(it.trim()).authority)) } ?: AutoZone.autoZone
    }
}
