/*
 * Click action that stores its product in the shared, nullable selection state; repeated clicks
 * store the same product again.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import com.dalsalia.data.VendingProduct

internal class SelectProductAction(
    private val product: VendingProduct,
    private val selectedProductState: MutableState<VendingProduct?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedProduct(selectedProductState, product)
    }
}
