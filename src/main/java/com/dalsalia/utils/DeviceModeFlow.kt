/*
 * Exposes the device mode as a cold, non-null string flow by running each upstream preferences
 * collection through a DeviceModeFlowCollector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple Flow implementation for device mode
 */
class DeviceModeFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<String> {
    /**
     * Nothing is shared between calls; every collector gets its own wrapper and upstream
     * subscription.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DeviceModeFlowCollector(collector, storage))
    }
}
