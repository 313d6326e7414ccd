/*
 * Describes one station within a store, read from JSON by Gson; code may be null and enabled
 * defaults to false.
 */
package com.dalsalia.data

import com.google.gson.annotations.SerializedName

data class Station(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("StoreId") val storeId: Int = 0,
    @SerializedName("Names") val names: LocalizedName = LocalizedName(),
    @SerializedName("Code") val code: String? = null,
    @SerializedName("Enabled") val enabled: Boolean = false
)
