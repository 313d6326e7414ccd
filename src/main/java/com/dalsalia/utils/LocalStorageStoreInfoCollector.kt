/*
 * Turns each Preferences snapshot into a StoreInfo by parsing the JSON string under storeInfoKey
 * with the storage's Gson, emitting null when the key is missing.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import com.dalsalia.data.StoreInfo
import kotlinx.coroutines.flow.FlowCollector

class LocalStorageStoreInfoCollector(
    private val collector: FlowCollector<StoreInfo?>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val storeInfoJson = value[storage.storeInfoKey]
        val storeInfo = storeInfoJson?.let {
            // Malformed JSON makes Gson throw here, and the exception propagates out of emit to
            // the collector.
            storage.gson.fromJson(it, StoreInfo::class.java)
        }
        collector.emit(storeInfo)
    }
}
