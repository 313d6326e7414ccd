/*
 * Request body for opening vending machines: the checkout items, optional nullable point-use
 * flags, and a redemption flag that defaults to false.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingOpenRequest(
    @SerializedName("Items") val items: List<VendingCheckoutItem>,
    @SerializedName("UseGatePassPoints") val useGatePassPoints: Boolean? = null,
    @SerializedName("UseHippoPoints") val useHippoPoints: Boolean? = null,
    @SerializedName("IsRedemption") val isRedemption: Boolean = false,
)
