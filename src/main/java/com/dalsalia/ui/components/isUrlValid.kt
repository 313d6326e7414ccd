/*
 * Sends a blocking GET to the URL and returns true only for status 200. Any exception, including a
 * malformed URL, yields false.
 */
package com.dalsalia.ui.components

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun isUrlValid(testUrl: String, httpClient: OkHttpClient): Boolean {
    return try {
        val request = Request.Builder()
            .url(testUrl)
            .get()
            .build()
        httpClient.newCall(request).execute().use { it.code == 200 }
    } catch (e: Exception) {
        false
    }
}
