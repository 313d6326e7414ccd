/*
 * Sends the open-cabinet call and turns every outcome into a display string: the body message on
 * success, the HTTP code on failure, a fallback when the body is missing, and a localized
 * connection error on any exception.
 */
package com.dalsalia.ui.components

import android.content.Context
import com.dalsalia.R
import com.dalsalia.network.ApiService
import com.dalsalia.network.OpenCabinetRequest

internal suspend fun requestOpenCabinet(
    svc: ApiService,
    hasStore: Boolean,
    storeHID: String?,
    deviceId: String?,
    hasAuth: Boolean,
    authToken: String?,
    context: Context
): String {
    return try {
        val response = svc.openCabinet(
            if (hasStore) storeHID else null,
            OpenCabinetRequest(deviceId),
            if (hasAuth) "Bearer $authToken" else null
        )
        if (!response.isSuccessful) {
            return "Error: ${response.code()}"
        }
        response.body()?.let { body ->
            if (body.success) body.message else body.message
        } ?: "Empty response"
    } catch (e: Exception) {
        context.getString(R.string.unable_connect_server)
    }
}
