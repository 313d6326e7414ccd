/*
 * Request body for sign-in; the area code defaults to "852" and the verification code may be null.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class SignInRequest(
    @SerializedName("AreaCode") val areaCode: String = "852",
    @SerializedName("Phone") val phone: String,
    @SerializedName("Code") val code: String? = null
)
