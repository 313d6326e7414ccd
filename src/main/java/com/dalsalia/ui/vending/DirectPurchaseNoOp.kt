/*
 * Shared action that does nothing when invoked, for places that require a click handler.
 */
package com.dalsalia.ui.vending

object DirectPurchaseNoOp : Function0<Unit> {
    override fun invoke() {}
}
