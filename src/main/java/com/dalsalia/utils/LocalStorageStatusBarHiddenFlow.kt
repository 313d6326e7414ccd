/*
 * Exposes the status-bar-hidden flag as a Flow<Boolean>. Each collect call collects the
 * Preferences flow through a new LocalStorageStatusBarHiddenCollector, producing one Boolean per
 * upstream snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalStorageStatusBarHiddenFlow(
    private val flow: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            LocalStorageStatusBarHiddenCollector(
                collector,
                storage
            )
        )
    }
}
