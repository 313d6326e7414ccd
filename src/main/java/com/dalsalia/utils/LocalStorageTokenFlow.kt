/*
 * Exposes the stored token as a Flow<String?>. Each collect call collects the Preferences flow
 * through a new LocalStorageTokenCollector, producing one emission per upstream snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalStorageTokenFlow(
    private val flow: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(
            LocalStorageTokenCollector(
                collector,
                storage
            )
        )
    }
}
