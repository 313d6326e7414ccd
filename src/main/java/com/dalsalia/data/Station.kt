package com.dalsalia.data

import com.google.gson.annotations.SerializedName

/**
 * Only code is nullable; a missing names value displays as "-".
 */
data class Station(
    @SerializedName("Id") val id: Int,
    @SerializedName("StoreId") val storeId: Int,
    @SerializedName("Names") val names: LocalizedName = LocalizedName(),
    @SerializedName("Code") val code: String?,
    @SerializedName("Enabled") val enabled: Boolean
)
