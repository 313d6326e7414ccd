/*
 * Waits 300 ms, then sets the cart icon scale back to 1.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCartIconScale(
    cartIconScale: MutableState<Float>,
) {
    delay(300)
    setCartIconScale(cartIconScale, 1f)
}
