/*
 * Emits the maintenance-mode entry of each preferences snapshot downstream, sending false whenever
 * the entry is absent instead of passing null along.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MaintenanceModeFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val storage: LocalStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.get(storage.maintenanceModeKey) ?: false)
    }
}
