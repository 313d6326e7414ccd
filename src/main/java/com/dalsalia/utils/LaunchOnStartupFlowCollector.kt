/*
 * Emits the launch-on-startup entry from each preferences snapshot; a missing entry is sent as
 * false, so the downstream never sees null.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LaunchOnStartupFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val storage: LocalStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.get(storage.launchOnStartupKey) ?: false)
    }
}
