/*
 * Gson request body for a top-up, giving the amount and a card identifier.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingTopupRequest(
    @SerializedName("Amount") val amount: String,
    @SerializedName("OctopusCardId") val octopusCardId: String
)
