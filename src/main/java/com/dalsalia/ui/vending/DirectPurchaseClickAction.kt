/*
 * Direct purchase click action that runs the given callback each time it is invoked.
 */
package com.dalsalia.ui.vending

class DirectPurchaseClickAction(private val onClick: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onClick()
    }
}
