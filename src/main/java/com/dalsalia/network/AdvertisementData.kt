/*
 * Holds one advertisement and its images; the defaults, such as the "16:9" aspect ratio, fill in
 * keys that are missing from the JSON.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class AdvertisementData(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("AspectRatio") val aspectRatio: String = "16:9",
    @SerializedName("Images") val images: List<AdvertisementImageData> = emptyList()
)
