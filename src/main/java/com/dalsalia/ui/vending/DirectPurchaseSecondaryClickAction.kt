/*
 * Secondary direct purchase click action that runs the given callback on each invocation.
 */
package com.dalsalia.ui.vending

class DirectPurchaseSecondaryClickAction(private val onClick: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onClick()
    }
}
