/*
 * Body sent to start a vending checkout, serialized by Gson with PascalCase keys.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Under Gson's default settings the null points flags and recording name are left out of the JSON,
 * while IsRedemption is always written and is false unless set.
 */
data class VendingCheckoutRequest(
    @SerializedName("Items") val items: List<VendingCheckoutItem>,
    @SerializedName("PaymentMethod") val paymentMethod: String,
    @SerializedName("UseGatePassPoints") val useGatePassPoints: Boolean? = null,
    @SerializedName("UseHippoPoints") val useHippoPoints: Boolean? = null,
    @SerializedName("ScreenRecordingName") val screenRecordingName: String? = null,
    @SerializedName("IsRedemption") val isRedemption: Boolean = false
)
