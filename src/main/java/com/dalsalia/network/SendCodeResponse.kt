/*
 * Gson model of the send-code reply: success and message, plus when a retry is allowed, which
 * channel was used, and whether WhatsApp was unavailable.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

import java.util.Date

data class SendCodeResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String,
    @SerializedName("CanRetryAt") val canRetryAt: Date? = null,
    @SerializedName("Channel") val channel: String = "",
    @SerializedName("WhatsAppUnavailable") val whatsAppUnavailable: Boolean = false,
    @SerializedName("VoiceCallLanguage") val voiceCallLanguage: String = ""
)
