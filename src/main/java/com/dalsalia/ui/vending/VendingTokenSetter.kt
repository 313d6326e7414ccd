package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

/**
 * Adapts the vending token state to a plain (String) -> Unit callback.
 */
private class VendingTokenSetter(
    private val vendingTokenDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { setVendingToken(vendingTokenDelegate, it) }
}
