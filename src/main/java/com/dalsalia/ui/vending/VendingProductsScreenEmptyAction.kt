/*
 * Action with no effect, for places that require a callback but have nothing to do.
 */
package com.dalsalia.ui.vending

internal object VendingProductsScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
