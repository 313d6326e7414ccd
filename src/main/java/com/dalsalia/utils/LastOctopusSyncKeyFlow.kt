/*
 * Exposes the last octopus sync key as a cold flow of nullable strings, wrapping each upstream
 * preferences collection in a LastOctopusSyncKeyFlowCollector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple Flow implementation for last octopus sync key
 */
class LastOctopusSyncKeyFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<String?> {
    /**
     * Every call creates its own collector wrapper and upstream subscription.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastOctopusSyncKeyFlowCollector(collector, storage))
    }
}
