/*
 * Forwards an optional order id to a supplied suspending cancel action.
 */
package com.dalsalia.ui.vending

private suspend fun runCancelOrder(
    cancelOrder: suspend (Int?) -> Unit,
    id: Int?
) {
    cancelOrder(id)
}
