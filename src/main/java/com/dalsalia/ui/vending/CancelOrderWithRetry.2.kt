package com.dalsalia.ui.vending

import com.dalsalia.network.ApiService
import kotlinx.coroutines.delay

/** Cancels the vending order, retrying once after a 1 s delay if the first attempt fails. */
private suspend fun cancelOrderWithRetry(
    apiService: ApiService,
    store: String,
    cancelOrderId: Int
) {
    repeat(2) { attempt ->
        if (attempt == 1) delay(1000)
        // Exceptions and unsuccessful responses both count as failure. After the second failure
        // the function returns without reporting anything.
        val ok = runCatching {
            apiService.vendingCancelOrder(store, cancelOrderId, null).isSuccessful
        }.getOrDefault(false)
        if (ok) return
    }
}
