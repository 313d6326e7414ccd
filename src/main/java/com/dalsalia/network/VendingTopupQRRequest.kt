/*
 * Gson request body for a QR top-up, giving the amount and payment method.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingTopupQRRequest(
    @SerializedName("Amount") val amount: String,
    @SerializedName("PaymentMethod") val paymentMethod: String
)
