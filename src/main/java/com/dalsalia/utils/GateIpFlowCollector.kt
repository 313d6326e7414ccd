/*
 * Forwards the gate IP entry of each preferences snapshot, or null when absent; unchanged values
 * are emitted again.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple FlowCollector implementation for gate IP
 */
class GateIpFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.gateIpKey])
    }
}
