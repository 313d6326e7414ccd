/*
 * Layout callback that writes the image's bounds in root coordinates into a mutable state,
 * replacing the old value on each layout pass.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

class ImageBoundsListener(private val imageBounds: MutableState<Rect>) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(it: LayoutCoordinates) {
        imageBounds.value = it.boundsInRoot()
    }
}
