/*
 * Turns every preferences snapshot into a Language, falling back to ENGLISH when the key is
 * missing or the stored text names no constant.
 */
package com.dalsalia.utils

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Simple FlowCollector implementation for language
 */
class LanguageFlowCollector(
    private val collector: FlowCollector<LanguageManager.Language>,
    private val storage: LocalStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val languageName = value[storage.languageKey]
        val language = languageName?.let {
            // valueOf needs the exact constant name, so a stored "english" throws here and yields
            // ENGLISH instead of failing the flow.
            try {
                LanguageManager.Language.valueOf(it)
            } catch (e: IllegalArgumentException) {
                LanguageManager.Language.ENGLISH
            }
        } ?: LanguageManager.Language.ENGLISH
        collector.emit(language)
    }
}
