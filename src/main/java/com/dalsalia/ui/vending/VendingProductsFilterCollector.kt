/*
 * Each emission is checked, and false values return at once without ever reaching the wrapped
 * collector.
 */
package com.dalsalia.ui.vending

// Passes on only true values.
class VendingProductsFilterCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) { collector.emit(value) }
    }
}
