/*
 * Emits the entry under the storage's octopus sync time key for each preferences snapshot, or null
 * when no value has been stored.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OctopusSyncTimeFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: LocalStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.get(storage.octopusSyncTimeKey))
    }
}
