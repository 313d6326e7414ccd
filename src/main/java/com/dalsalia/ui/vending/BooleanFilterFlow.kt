package com.dalsalia.ui.vending

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call starts a new collection of source, so the flow stays cold.
 */
internal class BooleanFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    // Values reach the downstream collector only through VendingProductsFilterCollector.
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(VendingProductsFilterCollector(collector))
    }
}
