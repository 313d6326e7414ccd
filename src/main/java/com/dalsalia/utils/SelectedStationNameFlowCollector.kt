/*
 * Emits the selected station name entry from each preferences snapshot downstream, sending null
 * when that snapshot holds no name under the key.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedStationNameFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: LocalStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.get(storage.selectedStationNameKey))
    }
}
