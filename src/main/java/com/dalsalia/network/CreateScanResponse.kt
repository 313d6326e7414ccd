/*
 * Gson-mapped result of creating a scan, with a record id and messages.
 */
package com.dalsalia.network

import com.dalsalia.data.LocalizedName
import com.google.gson.annotations.SerializedName

/**
 * message holds plain text, while messages holds a LocalizedName that stays null when absent.
 */
data class CreateScanResponse(
    @SerializedName("Success")
    val success: Boolean,
    @SerializedName("RecordId")
    val recordId: Int = 0,
    @SerializedName("Message")
    val message: String = "",
    @SerializedName("Messages")
    val messages: LocalizedName? = null
)
