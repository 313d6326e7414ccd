/*
 * Lazy list item content for the cart sheet. It takes the entry at the given index as a product
 * and quantity pair and renders a cart row whose add and remove buttons report that product's id.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalsalia.data.VendingProduct
import com.dalsalia.utils.LanguageManager

class CartSheetItem(private val items: List<Any?>, private val currentLanguage: LanguageManager.Language, private val onAdd: (Int) -> Unit, private val onRemove: (Int) -> Unit, private val isRedemption: Boolean) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        // Each entry must be a pair of product and quantity; the generic types are not checked by
        // the cast.
        val (product, quantity) = items[index] as Pair<VendingProduct, Int>
        CartItem(
            product = product,
            quantity = quantity,
            currentLanguage = currentLanguage,
            onAdd = { onAdd(product.id) },
            onRemove = { onRemove(product.id) },
            isRedemption = isRedemption
        )
    }
}
