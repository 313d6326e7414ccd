/*
 * Forwards the base URL entry of each preferences snapshot downstream, emitting null when the key
 * is absent, even if another key changed.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple FlowCollector implementation for base URL
 */
class BaseUrlFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.baseUrlKey])
    }
}
