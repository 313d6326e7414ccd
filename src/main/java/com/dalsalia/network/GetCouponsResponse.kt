/*
 * Holds the coupon list read from the JSON key "Coupons", which is empty by default.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class GetCouponsResponse(
    @SerializedName("Coupons") val coupons: List<CouponItem> = emptyList()
)
