/*
 * Exposes the Octopus sync time as a nullable string flow, collecting the preferences flow through
 * a new collector that reads one entry per snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OctopusSyncTimeFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(OctopusSyncTimeFlowCollector(collector, storage))
    }
}
