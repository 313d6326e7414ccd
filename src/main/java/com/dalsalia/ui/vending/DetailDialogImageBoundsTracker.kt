/*
 * Layout callback for the detail dialog image: each call converts the coordinates to bounds in the
 * root layout and stores them in shared state, where DetailDialogAddToCartAction can read them.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class DetailDialogImageBoundsTracker(
    private val imageBoundsState: MutableState<Rect>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        setDetailDialogImageBounds(imageBoundsState, coordinates.boundsInRoot())
    }
}
