/*
 * Exposes the stored gate IP as a cold flow of nullable strings by passing each upstream
 * preferences snapshot through a GateIpFlowCollector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple Flow implementation for gate IP
 */
class GateIpFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<String?> {
    /**
     * A fresh collector wrapper and upstream subscription are created per call.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(GateIpFlowCollector(collector, storage))
    }
}
