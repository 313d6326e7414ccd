/*
 * Holds one image's URL and duration; a missing duration defaults to 5.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class AdvertisementImageData(
    @SerializedName("Url") val url: String = "",
    @SerializedName("Duration") val duration: Int = 5
)
