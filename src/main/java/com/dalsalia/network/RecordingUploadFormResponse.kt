/*
 * Recording upload form reply: success flag, target url, action, and form fields held as string
 * key-value pairs.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class RecordingUploadFormResponse(
    @SerializedName("Success") val success: Boolean = false,
    @SerializedName("Url") val url: String = "",
    @SerializedName("Action") val action: String = "",
    @SerializedName("Form") val form: Map<String, String> = emptyMap()
)
