/*
 * Sign-in result that Gson reads from PascalCase JSON keys.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Token and masked phone default to empty strings when built in Kotlin without them.
 */
data class SignInResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String,
    @SerializedName("Token") val token: String = "",
    @SerializedName("MaskedPhone") val maskedPhone: String = ""
)
