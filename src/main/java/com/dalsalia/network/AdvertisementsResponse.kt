/*
 * Wraps the advertisement list; a missing key yields an empty list instead of null.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class AdvertisementsResponse(
    @SerializedName("Advertisements") val advertisements: List<AdvertisementData> = emptyList()
)
