/*
 * Holds the server's redemption preview as parsed by Gson, with each capitalized JSON key mapped
 * to a camel-case property through @SerializedName. Point counts are Int, while cash figures such
 * as price, balance and shortfall stay strings that default to "0".
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class RedemptionPreviewResponse(
    @SerializedName("Success") val success: Boolean = false,
    @SerializedName("Message") val message: String = "",
    @SerializedName("CanRedeem") val canRedeem: Boolean = false,
    @SerializedName("ShortfallAllowed") val shortfallAllowed: Boolean = false,
    @SerializedName("TotalPointsCost") val totalPointsCost: Int = 0,
    @SerializedName("TotalCashPrice") val totalCashPrice: String = "0",
    @SerializedName("Points") val points: Int = 0,
    @SerializedName("HippoPoints") val hippoPoints: Int = 0,
    @SerializedName("Balance") val balance: String = "0",
    @SerializedName("GatePassPointsUsed") val gatePassPointsUsed: Int = 0,
    @SerializedName("HippoPointsUsed") val hippoPointsUsed: Int = 0,
    @SerializedName("MissingPoints") val missingPoints: Int = 0,
    @SerializedName("ShortfallAmount") val shortfallAmount: String = "0"
)
