package com.dalsalia.network

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the ApiService for a base URL (which must end in '/'). Dates such as
 * SendCodeResponse.CanRetryAt arrive as ISO 8601 text.
 */
fun createApiService(baseUrl: String): ApiService = Retrofit.Builder()
    .baseUrl(baseUrl)
    .addConverterFactory(
        GsonConverterFactory.create(GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create())
    )
    .build()
    .create(ApiService::class.java)
