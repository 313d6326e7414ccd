/*
 * Holds one scan record's id, status and result, read from JSON by Gson.
 */
package com.dalsalia.data

import com.google.gson.annotations.SerializedName

data class ScanRecord(
    @SerializedName("RecordId") val recordId: Int,
    @SerializedName("Status") val status: String,
    @SerializedName("Result") val result: String
)
