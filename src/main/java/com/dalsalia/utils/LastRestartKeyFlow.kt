/*
 * Exposes the last-restart key as a nullable string flow: each collect wraps the downstream
 * collector and runs it over every preferences snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastRestartKeyFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastRestartKeyFlowCollector(collector, storage))
    }
}
