/*
 * Emits the selected station id from each preferences snapshot downstream, sending null when no
 * station id entry is present in that snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedStationIdFlowCollector(
    private val collector: FlowCollector<Int?>,
    private val storage: LocalStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.get(storage.selectedStationIdKey))
    }
}
