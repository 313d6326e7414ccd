/*
 * Passes only true values on to the wrapped collector, and only when onRetry is non-null; it drops
 * every other emission.
 */
package com.dalsalia.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class RetryFilterCollector(
    private val collector: FlowCollector<Boolean>,
    private val onRetry: (() -> Unit)?,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && onRetry != null) collector.emit(value)
    }
}
