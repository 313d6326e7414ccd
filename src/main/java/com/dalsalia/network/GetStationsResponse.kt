/*
 * Wraps a success flag and the Station list, read from the JSON keys Success and Stations.
 */
package com.dalsalia.network

import com.dalsalia.data.Station
import com.google.gson.annotations.SerializedName

data class GetStationsResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Stations") val stations: List<Station>
)
