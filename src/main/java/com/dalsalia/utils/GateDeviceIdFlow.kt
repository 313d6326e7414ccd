/*
 * Exposes the stored gate device ID as a cold flow of nullable integers by wrapping each upstream
 * preferences collection in a GateDeviceIdFlowCollector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple Flow implementation for gate device ID
 */
class GateDeviceIdFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<Int?> {
    /**
     * Every call opens a separate upstream collection, so there is no caching between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(GateDeviceIdFlowCollector(collector, storage))
    }
}
