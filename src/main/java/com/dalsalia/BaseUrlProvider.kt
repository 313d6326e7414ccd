package com.dalsalia

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The backend address in use, the build's default, and the way to change it (which rebuilds the
 * API client). getBaseUrl reads the current value at call time.
 */
data class BaseUrlProvider(
    val baseUrl: String,
    val defaultBaseUrl: String,
    val onBaseUrlChange: (String) -> Unit,
    val getBaseUrl: () -> String,
)

val LocalBaseUrlProvider = staticCompositionLocalOf<BaseUrlProvider> { error("No BaseUrlProvider provided") }
