package com.bytedance.ttgame.module.udp.net

import app.optional.udp.StrategyResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The strategy service: type is "common" or "game", address the game server's for the latter.
 */
interface UdpApi {
    /**
     * Retrofit resolves this relative path against the base URL, which must end in a slash.
     */
    @GET("strategy")
    fun getStrategy(@Query("type") type: String, @Query("address") address: String): Call<StrategyResponse>
}
