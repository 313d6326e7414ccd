/*
 * Emits the gate device ID from every preferences snapshot, or null when unset, with no filtering
 * of repeated values.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple FlowCollector implementation for gate device ID
 */
class GateDeviceIdFlowCollector(
    private val collector: FlowCollector<Int?>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.gateDeviceIdKey])
    }
}
