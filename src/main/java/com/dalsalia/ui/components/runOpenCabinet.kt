/*
 * Runs requestOpenCabinet on the IO dispatcher, then, back on the caller's context, stores the
 * message and clears isOpeningCabinet. Because requestOpenCabinet turns exceptions into messages,
 * the flag is reset after every completed request.
 */
package com.dalsalia.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runOpenCabinet(
    svc: ApiService,
    hasStore: Boolean,
    storeHID: String?,
    deviceId: String?,
    hasAuth: Boolean,
    authToken: String?,
    context: Context,
    cabinetResult: MutableState<String>,
    isOpeningCabinet: MutableState<Boolean>
) {
    val message = withContext(Dispatchers.IO) {
        requestOpenCabinet(svc, hasStore, storeHID, deviceId, hasAuth, authToken, context)
    }
    cabinetResult.value = message
    isOpeningCabinet.value = false
}
