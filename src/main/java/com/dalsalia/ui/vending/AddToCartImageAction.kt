/*
 * Adds one unit of the product to the cart when its image is tapped, and appends an add-to-cart
 * event with a nanosecond timestamp, the display image URL and the tapped image's bounds.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.dalsalia.data.VendingProduct

internal class AddToCartImageAction(
    private val activeCart: Map<Int, Int>,
    private val product: VendingProduct,
    private val setActiveCart: (Map<Int, Int>) -> Unit,
    private val addToCartEventsState: MutableState<List<AddCartEvent>>,
) : (Rect) -> Unit {
    override fun invoke(imageBounds: Rect) {
        val qty = activeCart[product.id] ?: 0
        // Stock caps the quantity: a product with no cart entry counts as 0, and with stock 3 and
        // 3 in the cart nothing changes and no event is added.
        if (qty < product.stock) {
            setActiveCart(activeCart + (product.id to (qty + 1)))
            setAddToCartEvents(
                addToCartEventsState,
                addToCartEventsOf(addToCartEventsState) +
                    AddCartEvent(System.nanoTime(), product.displayImageUrl(), imageBounds),
            )
        }
    }
}
