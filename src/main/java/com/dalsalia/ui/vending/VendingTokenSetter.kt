/*
 * Stores a vending token string into Compose state when invoked as a callback.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

internal class VendingTokenSetter(
    private val vendingToken: MutableState<String?>,
) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        vendingToken.value = p1
    }
}
