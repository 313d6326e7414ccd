/*
 * Click action that sends the image's bounds, read from state when it is invoked, to the add
 * callback.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class AddFromImageAction(private val onAdd: Function1<Rect, Unit>, private val imageBounds: MutableState<Rect>) : Function0<Unit> {
    override fun invoke() {
        onAdd(imageBounds.value)
    }
}
