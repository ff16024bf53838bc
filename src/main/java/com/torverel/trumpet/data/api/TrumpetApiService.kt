package com.torverel.trumpet.data.api

import com.torverel.trumpet.model.GlobalConfig
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Each call takes the full file URL per request instead of a fixed annotated path.
 */
interface TrumpetApiService {

    /**
     * Returns trumpet global config file
     */
    @GET
    fun globalConfigs(@Url url: String): Call<Map<String, Map<String, GlobalConfig>>>

    /**
     * Returns trumpet inbox file
     */
    @GET
    fun inbox(@Url url: String): Call<InboxResponse>
}
