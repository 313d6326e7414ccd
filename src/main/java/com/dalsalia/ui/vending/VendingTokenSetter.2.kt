package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

/**
 * Callback that stores the token exactly as given, replacing the previous one.
 */
private class VendingTokenSetter(
    private val vendingToken: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        vendingToken.value = it
    }
}
