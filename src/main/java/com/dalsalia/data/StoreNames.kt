package com.dalsalia.data

import com.google.gson.annotations.SerializedName

/**
 * Gson can leave any of these null when its key is absent.
 */
data class StoreNames(
    @SerializedName("Sc")
    val Sc: String,
    
    @SerializedName("Tc")
    val Tc: String,
    
    @SerializedName("En")
    val En: String
)
