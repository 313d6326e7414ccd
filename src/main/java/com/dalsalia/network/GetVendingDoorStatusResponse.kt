/*
 * Holds a vending door status reply, where Message is a LocalizedName rather than plain text and
 * may be null.
 */
package com.dalsalia.network

import com.dalsalia.data.LocalizedName
import com.google.gson.annotations.SerializedName

data class GetVendingDoorStatusResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("DoorStatus") val doorStatus: String = "",
    @SerializedName("Message") val message: LocalizedName? = null
)
