/*
 * Builds one shared Retrofit client and exposes two GET calls, global configs and inbox, each
 * taking a full request URL. The companion creates the instance on the first getInstance call. The
 * init block puts a 50 MB disk cache, a logging interceptor and a lenient Gson converter into
 * OkHttp, then creates the service proxy. Callers get back unexecuted Call objects and decide
 * whether to execute or enqueue them.
 */
package com.torverel.trumpet.data.api

import android.content.Context
import com.google.gson.GsonBuilder
import com.torverel.trumpet.model.GlobalConfig
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * API to retrieve Trumpet configurations
 */
class TrumpetAPI(context: Context) {

    private val service: TrumpetApiService

    companion object {

        private var instance: TrumpetAPI? = null

        /**
         * Synchronized so that concurrent first calls create only one instance; the context passed
         * on later calls is ignored.
         */
        @Synchronized
        fun getInstance(context: Context): TrumpetAPI {
            if (instance == null) {
                instance = TrumpetAPI(context)
            }
            return instance!!
        }
    }

    init {
        // Disk cache
        val cache = Cache(File(context.cacheDir, "trumpet_cache"), 50 * 1024 * 1024) // 50MB

        // Logging
        val interceptor = HttpLoggingInterceptor()
            .also { it.level = HttpLoggingInterceptor.Level.NONE /* set to BASIC or BODY for debugging */ }

        // OkHttp
        val okHttp = OkHttpClient.Builder()
            .callTimeout(60L, TimeUnit.SECONDS)
            .cache(cache)
            .addInterceptor(interceptor)
            .build()

        // Gson
        val gson = GsonBuilder()
            .setLenient()
            .create()

        // Retrofit
        service = Retrofit.Builder()
            .baseUrl("https://api.example")
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(TrumpetApiService::class.java)
    }

    /**
     * Get global configs
     */
    fun globalConfigs(url: String): Call<Map<String, Map<String, GlobalConfig>>> {
        // With Retrofit's @Url, an absolute url replaces the base URL, so the base only resolves
        // relative paths.
        return service.globalConfigs(url)
    }

    /**
     * Get trumpet messages
     */
    fun messages(url: String): Call<InboxResponse> {
        return service.inbox(url)
    }
}
