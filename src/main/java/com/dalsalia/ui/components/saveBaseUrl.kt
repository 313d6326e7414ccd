package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState
import com.dalsalia.utils.LocalStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

internal suspend fun saveBaseUrl(
    newBaseUrl: String,
    defaultBaseUrl: String,
    currentBaseUrl: String,
    localStorage: LocalStorage,
    onBaseUrlChange: (String) -> Unit,
    showBaseUrlDialog: MutableState<Boolean>,
    isBaseUrlValidating: MutableState<Boolean>,
    httpClient: OkHttpClient,
    baseUrlErrorMessage: MutableState<String>,
    showBaseUrlError: MutableState<Boolean>
) {
    val trimmedUrl = newBaseUrl.trim()
    
    // Auto-fix: If doesn't start with http:// or https://, prepend http://
    var fixedUrl = trimmedUrl
    if (fixedUrl.isNotEmpty() && !fixedUrl.startsWith("http://") && !fixedUrl.startsWith("https://")) {
        fixedUrl = "http://$fixedUrl"
    }
    
    // Auto-fix: If URL doesn't have a path (only domain), append default path
    if (fixedUrl.isNotEmpty()) {
        val urlWithoutProtocol = fixedUrl.removePrefix("http://").removePrefix("https://")
        if (!urlWithoutProtocol.contains("/")) {
            // No path specified, append default API path
            fixedUrl = "$fixedUrl/api/frontend/"
        }
    }
    
    // Retrofit and the websocket append paths to the base URL, so it must end with '/'
    if (fixedUrl.isNotEmpty() && !fixedUrl.endsWith("/")) {
        fixedUrl = "$fixedUrl/"
    }

    // If empty at the end, use default
    val finalUrl = if (fixedUrl.isEmpty()) defaultBaseUrl else fixedUrl
    
    val originalUrl = currentBaseUrl
    
    // Resetting to default: clear StoreInfo only if the current URL differs from default
    if (trimmedUrl.isEmpty() || finalUrl == defaultBaseUrl) {
        val needsClear = originalUrl != defaultBaseUrl
        if (needsClear) {
            localStorage.clearStoreInfo()
        }
        onBaseUrlChange(defaultBaseUrl)
        showBaseUrlDialog.value = false
        return
    }
    
    // Validate URL before saving
    isBaseUrlValidating.value = true
    val isValid = withContext(Dispatchers.IO) {
        // Call latest-version API to validate URL
        val baseUrlTrimmed = finalUrl.trimEnd('/')
        val endpoint = "/latest-version"
        val testUrl = "$baseUrlTrimmed$endpoint"
        
        isUrlValid(testUrl, httpClient)
    }
    isBaseUrlValidating.value = false
    
    // On failure the dialog stays open and the base URL is unchanged.
    if (!isValid) {
        // URL is invalid, show error
        baseUrlErrorMessage.value = "URL is invalid. Please check the URL and try again."
        showBaseUrlError.value = true
        return
    }
    
    // Store info belongs to the previous server, so it is cleared only on a real URL change.
    val needsClear = finalUrl != originalUrl
    
    // Clear StoreInfo if URL is different from the current one
    if (needsClear) {
        localStorage.clearStoreInfo()
    }
    
    // Update the base URL
    onBaseUrlChange(finalUrl)
    showBaseUrlDialog.value = false
}
