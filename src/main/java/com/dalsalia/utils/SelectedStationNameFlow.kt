/*
 * Exposes the selected station name as a nullable string flow, collecting the upstream preferences
 * flow through a new collector that extracts one entry per snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedStationNameFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SelectedStationNameFlowCollector(collector, storage))
    }
}
