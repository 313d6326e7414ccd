/*
 * Exposes the selected vending group id as a Flow<Int?>. Each collect call wraps its collector in
 * a new LocalStorageSelectedVendingGroupIdCollector and collects the Preferences flow, so there is
 * one emission per upstream snapshot.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalStorageSelectedVendingGroupIdFlow(
    private val flow: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(
            LocalStorageSelectedVendingGroupIdCollector(
                collector,
                storage
            )
        )
    }
}
