/*
 * Maps a preferences flow to the Boolean launch-on-startup setting; each collect builds a new
 * collector that converts every upstream snapshot as it arrives.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LaunchOnStartupFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LaunchOnStartupFlowCollector(collector, storage))
    }
}
