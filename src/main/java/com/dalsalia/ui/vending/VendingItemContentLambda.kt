/*
 * Renders one product cell of a lazy grid by index. It looks up the product, reads its cart
 * quantity and builds add-to-cart and select actions. It then passes these, with the language,
 * discount and tab flags, to DirectPurchaseProductCard. The list, cart snapshot and state holders
 * are captured at construction, so every invocation reads those same values.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

import com.dalsalia.data.VendingProduct
import com.dalsalia.utils.LanguageManager

class VendingItemContentLambda(
    private val items: List<VendingProduct>,
    private val activeCart: Map<Int, Int>,
    private val currentLanguage: LanguageManager.Language,
    private val hasMemberDiscount: Boolean,
    private val selectedProductState: MutableState<VendingProduct?>,
    private val isRedeemTab: Boolean,
    private val memberDiscountRateState: MutableState<Int>,
    private val setActiveCart: (Map<Int, Int>) -> Unit,
    private val addToCartEventsState: MutableState<List<AddCartEvent>>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val product = items[index]
        // A product missing from the cart shows quantity 0.
        val qty = activeCart[product.id] ?: 0
        val onAddToCart: (Rect) -> Unit = AddToCartImageAction(
            activeCart = activeCart,
            product = product,
            setActiveCart = setActiveCart,
            addToCartEventsState = addToCartEventsState,
        )
        // Keyed on the state holder and the product, so the same select action is reused across
        // recompositions until either changes; onAddToCart above is rebuilt on each call.
        val onSelect = remember(selectedProductState, product) {
            SelectProductAction(
                product = product,
                selectedProductState = selectedProductState,
            )
        }
        DirectPurchaseProductCard(
            product = product,
            currentLanguage = currentLanguage,
            qty = qty,
            hasMemberDiscount = hasMemberDiscount,
            memberDiscountRate = vendingMemberDiscountRate(memberDiscountRateState),
            onAddToCart = onAddToCart,
            onSelect = onSelect,
            isRedeemTab = isRedeemTab,
        )
    }
}
