/*
 * Emits the last octopus sync key from each preferences snapshot, or null when unset, repeating
 * the value whenever any other key changes.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple FlowCollector implementation for last octopus sync key
 */
class LastOctopusSyncKeyFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.lastOctopusSyncKeyKey])
    }
}
