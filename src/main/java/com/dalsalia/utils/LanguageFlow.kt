/*
 * Exposes the app language as a cold, non-null flow of LanguageManager.Language values by running
 * each upstream preferences collection through a LanguageFlowCollector.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple Flow implementation for language
 */
class LanguageFlow(
    private val upstream: Flow<Preferences>,
    private val storage: LocalStorage
) : Flow<LanguageManager.Language> {
    /**
     * Each call subscribes upstream separately and suspends until that collection completes.
     */
    override suspend fun collect(collector: FlowCollector<LanguageManager.Language>) {
        upstream.collect(LanguageFlowCollector(collector, storage))
    }
}
