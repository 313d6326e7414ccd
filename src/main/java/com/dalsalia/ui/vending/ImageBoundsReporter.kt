/*
 * On each layout pass, this stores the image's current bounds in root coordinates into the shared
 * mutable state, so readers see the latest position.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

class ImageBoundsReporter(private val imageBounds: MutableState<Rect>) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(it: LayoutCoordinates) {
        imageBounds.value = it.boundsInRoot()
    }
}
