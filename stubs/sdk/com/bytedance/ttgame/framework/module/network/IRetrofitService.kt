// Stand-in for the host SDK's network service, which no registry serves: it hands on to Retrofit
// with Gson.
package com.bytedance.ttgame.framework.module.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): Retrofit
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String): Retrofit =
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
}
