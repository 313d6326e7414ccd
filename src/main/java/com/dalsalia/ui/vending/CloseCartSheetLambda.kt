/*
 * Function object that collapses the cart sheet by passing false to setCartSheetExpanded for the
 * held state.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

internal class CloseCartSheetLambda(
    private val cartSheetExpanded: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setCartSheetExpanded(cartSheetExpanded, false)
    }
}
