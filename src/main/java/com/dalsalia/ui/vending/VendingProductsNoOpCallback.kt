/*
 * Callback taking three strings that does nothing, for places that need such a callback but no
 * reaction.
 */
package com.dalsalia.ui.vending

internal object VendingProductsNoOpCallback : (String, String, String) -> Unit {
    override fun invoke(
        first: String,
        second: String,
        third: String,
    ) = Unit
}
