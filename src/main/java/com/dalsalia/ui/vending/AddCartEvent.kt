package com.dalsalia.ui.vending

import androidx.compose.ui.geometry.Rect

/**
 * Event emitted when a product is added to the cart.
 */
data class AddCartEvent(
    val id: Long,
    val imageUrl: String,
    val imageBounds: Rect  // Bounds of the product image being added
)
