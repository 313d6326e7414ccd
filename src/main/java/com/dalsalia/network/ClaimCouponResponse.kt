/*
 * Holds a coupon-claim reply parsed by Gson: a success flag, a localized message, the claimed user
 * coupon id and the coupon name.
 */
package com.dalsalia.network

import com.dalsalia.data.LocalizedName
import com.google.gson.annotations.SerializedName

data class ClaimCouponResponse(
    @SerializedName("Success") val success: Boolean = false,
    @SerializedName("Message") val message: LocalizedName = LocalizedName(),
    @SerializedName("UserCouponId") val userCouponId: Int = 0,
    @SerializedName("CouponName") val couponName: String = ""
)
