/*
 * Holds a text in simplified Chinese, traditional Chinese and English, read from JSON by Gson, and
 * picks a non-empty one for display.
 */
package com.dalsalia.data

import com.dalsalia.utils.LanguageManager
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class LocalizedName(
    @SerializedName("Sc") val sc: String = "",
    @SerializedName("Tc") val tc: String = "",
    @SerializedName("En") val en: String = ""
) {
    fun displayName(language: LanguageManager.Language? = null): String {
        // Tries the requested language first, then the fallbacks: ENGLISH with en empty and tc set
        // yields tc.
        val chosen = when (language) {
            LanguageManager.Language.SIMPLIFIED -> sc.ifEmpty { tc.ifEmpty { en } }
            LanguageManager.Language.TRADITIONAL -> tc.ifEmpty { sc.ifEmpty { en } }
            LanguageManager.Language.ENGLISH -> en.ifEmpty { tc.ifEmpty { sc } }
            // With no language given, a zh system locale prefers sc.
            null -> {
                // Fallback to default based on system locale
                if (Locale.getDefault().language.startsWith("zh")) {
                    sc.ifEmpty { tc.ifEmpty { en } }
                } else {
                    en.ifEmpty { tc.ifEmpty { sc } }
                }
            }
        }
        // If all three are empty, the result is "-".
        return chosen.ifEmpty { "-" }
    }
}
