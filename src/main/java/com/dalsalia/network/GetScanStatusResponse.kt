/*
 * Maps the Success, Status, Result and Message fields of a scan-status reply, none of which has a
 * default value.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class GetScanStatusResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Status") val status: String,
    @SerializedName("Result") val result: String,
    @SerializedName("Message") val message: String
)
