package com.dalsalia.network

import com.google.gson.annotations.SerializedName

// Cancel Order

data class CancelOrderResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String = ""
)
