/*
 * Adds to the cart from the detail dialog using the image bounds held in shared state, then
 * dismisses the dialog.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class DetailDialogAddToCartAction(
    private val onAddToCart: (Rect) -> Unit,
    private val onDismiss: () -> Unit,
    private val imageBoundsState: MutableState<Rect>,
) : () -> Unit {
    override fun invoke() {
        onAddToCart(detailDialogImageBounds(imageBoundsState))
        onDismiss()
    }
}
