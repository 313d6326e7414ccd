/*
 * Request body holding one coupon code, which Gson writes out as the "Code" field.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class ClaimCouponRequest(
    @SerializedName("Code") val code: String
)
