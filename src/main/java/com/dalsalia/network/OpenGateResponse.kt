/*
 * Gate-open reply: success flag, message, and an optional close delay in seconds, null when
 * absent.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class OpenGateResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String,
    @SerializedName("CloseAfterSeconds") val closeAfterSeconds: Int? = null
)
