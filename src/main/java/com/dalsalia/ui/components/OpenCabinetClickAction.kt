/*
 * Click handler that checks the service and the store or device inputs at once and reports any
 * problem through cabinetResult. Otherwise it sets isOpeningCabinet and launches runOpenCabinet in
 * the given scope. runOpenCabinet later writes the result message and clears the flag, so this
 * class and that function share both states.
 */
package com.dalsalia.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.dalsalia.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OpenCabinetClickAction(
    private val apiService: ApiService?,
    private val storeHID: String?,
    private val authToken: String?,
    private val coroutineScope: CoroutineScope,
    private val cabinetResult: MutableState<String>,
    private val cabinetDeviceId: MutableState<TextFieldValue>,
    private val isOpeningCabinet: MutableState<Boolean>,
    private val context: Context
): Function0<Unit> {
    override fun invoke() {
        val svc = apiService
        if (svc == null) {
            cabinetResult.value = "Service unavailable"
            return
        }
        val hasStore = storeHID?.isNotEmpty() == true
        // A token counts only when a store is bound, so a token without a store is never sent.
        val hasAuth = hasStore && !authToken.isNullOrEmpty()
        val deviceIdText = cabinetDeviceId.value.text
        val deviceId = deviceIdText.ifEmpty { null }
        // Either a bound store or typed device text is enough. Example: storeHID null and empty
        // device text gives deviceId null, so nothing is launched.
        if (!hasStore && deviceId == null) {
            cabinetResult.value =
                "No store bound and no device ID entered.\nPlease enter a device ID."
            return
        }
        // Set before launching so the UI shows the busy state until runOpenCabinet resets it.
        isOpeningCabinet.value = true
        coroutineScope.launch {
            runOpenCabinet(
                svc = svc,
                hasStore = hasStore,
                storeHID = storeHID,
                deviceId = deviceId,
                hasAuth = hasAuth,
                authToken = authToken,
                context = context,
                cabinetResult = cabinetResult,
                isOpeningCabinet = isOpeningCabinet
            )
        }
    }
}
