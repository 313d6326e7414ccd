package com.dalsalia.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wraps [source] and passes on only `true` emissions, and only when [onRetry] is non-null. */
class RetryFilteredFlow(
    private val source: Flow<Boolean>,
    private val onRetry: (() -> Unit)?,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect wraps the collector anew, so separate collections share no filter state.
        source.collect(RetryFilterCollector(collector, onRetry))
    }
}
