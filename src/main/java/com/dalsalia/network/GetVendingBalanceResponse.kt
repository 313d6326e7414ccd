/*
 * Describes a vending balance reply: Balance is kept as a string that defaults to "0", the point
 * counts and HippoUserId default to zero, and either PointsDeductionConfig may be null.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class GetVendingBalanceResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Balance") val balance: String = "0",
    @SerializedName("MaskedPhone") val maskedPhone: String = "",
    @SerializedName("Points") val points: Int = 0,
    @SerializedName("HippoPoints") val hippoPoints: Int = 0,
    @SerializedName("HippoUserId") val hippoUserId: Int = 0,
    @SerializedName("GatePassPointsDeduction") val gatePassPointsDeduction: PointsDeductionConfig? = null,
    @SerializedName("HippoPointsDeduction") val hippoPointsDeduction: PointsDeductionConfig? = null
)
