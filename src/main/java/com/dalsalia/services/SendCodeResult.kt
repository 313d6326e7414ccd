/*
 * Sealed result with three cases, letting a `when` over it be exhaustive.
 */
package com.dalsalia.services

sealed class SendCodeResult {
    /**
     * Only canRetryAt is required; the other fields have defaults.
     */
    data class Success(
        val canRetryAt: Long,
        val channel: String = "whatsapp",
        val whatsAppUnavailable: Boolean = false,
        val voiceCallLanguage: String = "",
    ) : SendCodeResult()
    data class Error(val message: String) : SendCodeResult()
    object StaffUser : SendCodeResult()
}
