/*
 * Maps each Preferences snapshot to the status-bar-hidden flag, using false when the key was never
 * written, so downstream gets a non-null Boolean.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LocalStorageStatusBarHiddenCollector(
    private val collector: FlowCollector<Boolean>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.statusBarHiddenKey] ?: false)
    }
}
