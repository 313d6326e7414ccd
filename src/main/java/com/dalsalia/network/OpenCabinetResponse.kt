/*
 * Cabinet-open reply: success flag and message under lowercase JSON keys.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class OpenCabinetResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
