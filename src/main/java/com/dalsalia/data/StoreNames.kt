/*
 * Holds three store name strings that Gson maps from JSON keys Sc, Tc and En.
 */
package com.dalsalia.data

import com.google.gson.annotations.SerializedName

data class StoreNames(
    @SerializedName("Sc")
    val sc: String,
    
    @SerializedName("Tc")
    val tc: String,
    
    @SerializedName("En")
    val en: String
)
