/*
 * Gson-mapped device record report, keyed by type, with an optional group and a free-form payload.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Payload values are written by their runtime types, and default Gson omits a null groupId.
 */
data class DeviceRecordReport(
    @SerializedName("Type")
    val type: String,
    @SerializedName("GroupId")
    val groupId: Int? = null,
    @SerializedName("Status")
    val status: String = "",
    @SerializedName("Payload")
    val payload: Map<String, Any> = emptyMap()
)
