/*
 * Points deduction settings: an enabled flag and points charged per 10 cents.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class PointsDeductionConfig(
    @SerializedName("Enabled") val enabled: Boolean = false,
    @SerializedName("PointsPer10Cents") val pointsPer10Cents: Int = 100
)
