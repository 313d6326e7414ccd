/*
 * For each preferences snapshot, emits the entry stored under the storage's last-restart key key
 * downstream, or null when that entry is absent.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastRestartKeyFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: LocalStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.get(storage.lastRestartKeyKey))
    }
}
