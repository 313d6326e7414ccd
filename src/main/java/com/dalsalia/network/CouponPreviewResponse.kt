package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Money fields arrive as strings.
 */
data class CouponPreviewResponse(
    @SerializedName("HasCoupon") val hasCoupon: Boolean = false,
    @SerializedName("UserCouponId") val userCouponId: Int = 0,
    @SerializedName("CouponId") val couponId: Int = 0,
    @SerializedName("CouponName") val couponName: String = "",
    @SerializedName("DiscountType") val discountType: String = "",
    @SerializedName("TotalAmount") val totalAmount: String = "0",
    @SerializedName("DiscountAmount") val discountAmount: String = "0",
    @SerializedName("FinalAmount") val finalAmount: String = "0",

    // GatePass points redemption
    @SerializedName("PointsDeducted") val pointsDeducted: Int = 0,
    @SerializedName("PointsDeductedAmount") val pointsDeductedAmount: String = "0",

    // HippoPoints redemption
    @SerializedName("HippoPointsDeducted") val hippoPointsDeducted: Int = 0,
    @SerializedName("HippoPointsDeductedAmount") val hippoPointsDeductedAmount: String = "0"
)
