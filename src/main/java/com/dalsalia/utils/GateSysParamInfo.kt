/*
 * Holds a gate's name, device ID, version and build time, which Gson maps from capitalized JSON
 * keys; every field is nullable.
 */
package com.dalsalia.utils

import com.google.gson.annotations.SerializedName

data class GateSysParamInfo(
    @SerializedName("Name")
    val name: String?,
    @SerializedName("DeviceID")
    val deviceId: Int?,
    @SerializedName("Version")
    val version: String?,
    @SerializedName("BuildTime")
    val buildTime: String?
)
