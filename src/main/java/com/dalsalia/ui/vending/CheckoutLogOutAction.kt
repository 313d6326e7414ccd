/*
 * Logs the user out, then clears the checkout error so no stale message stays shown.
 */
package com.dalsalia.ui.vending

internal class CheckoutLogOutAction(
    private val logOut: () -> Unit,
    private val checkoutError: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        logOut()
        setCheckoutError(checkoutError, null)
    }
}
