/*
 * Exposes the stored StoreInfo as a Flow<StoreInfo?>. Each collect call collects the Preferences
 * flow through a new LocalStorageStoreInfoCollector, which parses the JSON again for every
 * upstream snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import com.dalsalia.data.StoreInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalStorageStoreInfoFlow(
    private val flow: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<StoreInfo?> {
    override suspend fun collect(collector: FlowCollector<StoreInfo?>) {
        flow.collect(
            LocalStorageStoreInfoCollector(
                collector,
                storage
            )
        )
    }
}
