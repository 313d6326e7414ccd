/*
 * Maps a preferences flow to the Boolean maintenance-mode flag; each collect builds a new
 * collector that converts every upstream snapshot in turn.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaintenanceModeFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MaintenanceModeFlowCollector(collector, storage))
    }
}
