/*
 * Carries a success flag and an optional VendingOrder that is null by default.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class GetVendingOrderResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Order") val order: VendingOrder? = null
)
