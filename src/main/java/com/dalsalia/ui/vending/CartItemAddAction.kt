/*
 * Click action that runs the add callback each time it is invoked.
 */
package com.dalsalia.ui.vending

class CartItemAddAction(private val onAdd: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onAdd()
    }
}
