/*
 * Forwards a transaction id to the supplied suspend cancel callback.
 */
package com.dalsalia.ui.vending

private suspend fun invokeCancelOrder(
    cancelOrder: suspend (Int) -> Unit,
    observedTxId: Int,
) {
    cancelOrder(observedTxId)
}
