/*
 * Stores the current wall-clock time of each first press on the products screen as its last
 * interaction.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.vendingProductsTouch(lastInteractionState: MutableState<Long>) {
    // The Initial pass runs from parent to child, so this press is seen before children handle it,
    // and allowing consumed events means taps on buttons still count.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    setVendingProductsLastInteraction(lastInteractionState, System.currentTimeMillis())
}
