/*
 * Hands the network-state flows and the fast-ping setter to Compose UI through a composition
 * local.
 */
package com.dalsalia

import com.dalsalia.network.ConnectionState
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.StateFlow

/**
 * Bundles the network-state StateFlows together with the fast-ping toggle.
 */
data class NetworkStateProvider(
    val connectionState: StateFlow<ConnectionState>,
    val latency: StateFlow<Double>,
    val setFastPing: (Boolean) -> Unit,
    val httpPingLatency: StateFlow<Double>,
)

/**
 * Null by default, so readers outside a provider must handle null.
 */
val LocalNetworkStateProvider = staticCompositionLocalOf<NetworkStateProvider?> { null }
