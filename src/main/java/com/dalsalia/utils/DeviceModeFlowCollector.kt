/*
 * Maps each preferences snapshot to the stored device mode, substituting "phone" when the key is
 * unset so that downstream never receives null.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple FlowCollector implementation for device mode
 */
class DeviceModeFlowCollector(
    private val collector: FlowCollector<String>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.deviceModeKey] ?: "phone")
    }
}
