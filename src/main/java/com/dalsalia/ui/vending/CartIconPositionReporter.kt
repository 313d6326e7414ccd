/*
 * Layout callback that measures the cart icon's bounds in root coordinates and passes them to an
 * optional listener.
 */
package com.dalsalia.ui.vending

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

class CartIconPositionReporter(private val onCartIconPositioned: ((Rect) -> Unit)?) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(it: LayoutCoordinates) {
        val cartIconBounds = it.boundsInRoot()
        // With a null listener, the bounds are computed and then dropped.
        onCartIconPositioned?.invoke(cartIconBounds)
    }
}
