/*
 * Exposes the stored base URL as a cold flow of nullable strings by passing every preferences
 * snapshot through a BaseUrlFlowCollector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple Flow implementation for base URL
 */
class BaseUrlFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<String?> {
    /**
     * Each call starts its own upstream collection with a new collector wrapper and suspends until
     * that collection ends.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(BaseUrlFlowCollector(collector, storage))
    }
}
