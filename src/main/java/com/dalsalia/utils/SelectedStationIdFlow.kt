/*
 * Exposes the selected station id as a nullable Int flow; each collect runs the upstream
 * preferences flow through a new mapping collector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedStationIdFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(SelectedStationIdFlowCollector(collector, storage))
    }
}
