/*
 * Cancels an order through the API, making at most two attempts one second apart; an exception or
 * unsuccessful response ends the call without throwing.
 */
package com.dalsalia.ui.vending

import com.dalsalia.network.ApiService
import kotlinx.coroutines.delay

internal suspend fun cancelOrderWithRetry(
    apiService: ApiService,
    store: String,
    cancelOrderId: Int,
) {
    repeat(2) { attempt ->
        val ok = try {
            apiService.vendingCancelOrder(store, cancelOrderId, null).isSuccessful
        } catch (e: Exception) {
            false
        }
        if (ok) return
        // Pause only between tries, never after the last.
        if (attempt == 0) delay(1000)
    }
}
