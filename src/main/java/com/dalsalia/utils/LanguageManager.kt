/*
 * Switches between simplified Chinese, traditional Chinese and English by building a context
 * configured with the chosen locale. It also maps the current configuration's first locale back to
 * one of those three choices.
 */
package com.dalsalia.utils

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object LanguageManager {

    enum class Language(val locale: Locale) {
        SIMPLIFIED(Locale.SIMPLIFIED_CHINESE),
        TRADITIONAL(Locale.TRADITIONAL_CHINESE),
        ENGLISH(Locale.ENGLISH)
    }

    fun setLanguage(context: Context, language: Language): Context {
        val locale = language.locale
        Locale.setDefault(locale)

        // Works on a copy so the caller's context is not changed; only the returned context
        // carries the new locale, so callers must use it.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)

        return context.createConfigurationContext(configuration)
    }

    fun getCurrentLanguage(context: Context): Language {
        val locale = context.resources.configuration.locales[0]
        // Matches whole locales exactly: zh_CN gives SIMPLIFIED and zh_TW gives TRADITIONAL, but
        // plain zh or zh_HK falls through to ENGLISH.
        return when (locale) {
            Locale.SIMPLIFIED_CHINESE -> Language.SIMPLIFIED
            Locale.TRADITIONAL_CHINESE -> Language.TRADITIONAL
            else -> Language.ENGLISH
        }
    }
}
