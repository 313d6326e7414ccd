package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Phone has no default and must always be given; AreaCode falls back to "852".
 */
data class SendCodeRequest(
    @SerializedName("AreaCode") val areaCode: String = "852",
    @SerializedName("Phone") val phone: String,
    // Delivery channel for the code, "whatsapp" by default
    @SerializedName("Channel") val channel: String = "whatsapp",
    @SerializedName("Language") val language: String = "zh"
)
