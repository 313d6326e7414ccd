/*
 * Gson-mapped reply to a device record report that holds only a success flag.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class DeviceRecordResponse(
    @SerializedName("Success")
    val success: Boolean = false
)
