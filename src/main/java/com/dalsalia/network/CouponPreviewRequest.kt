/*
 * Gson-mapped request body that lists checkout items for a coupon preview.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * With default Gson settings, null points flags are left out of the JSON, while skipCoupon is
 * always sent.
 */
data class CouponPreviewRequest(
    @SerializedName("Items") val items: List<VendingCheckoutItem>,
    @SerializedName("SkipCoupon") val skipCoupon: Boolean = false,
    @SerializedName("UseGatePassPoints") val useGatePassPoints: Boolean? = null,
    @SerializedName("UseHippoPoints") val useHippoPoints: Boolean? = null
)
