/*
 * Click action that runs the remove callback each time it is invoked.
 */
package com.dalsalia.ui.vending

class CartItemRemoveAction(private val onRemove: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onRemove()
    }
}
