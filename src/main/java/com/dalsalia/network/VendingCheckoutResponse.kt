/*
 * Result of a vending checkout, read by Gson from PascalCase JSON keys.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * TotalAmount is a string defaulting to "0", kept apart from the Long AmountDimes; QrCode and
 * ExpiresAt are nullable, and the other fields default to empty or zero when built in Kotlin.
 */
data class VendingCheckoutResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String = "",
    @SerializedName("OrderId") val orderId: Int = 0,
    @SerializedName("OrderNo") val orderNo: String = "",
    @SerializedName("TotalAmount") val totalAmount: String = "0",
    @SerializedName("AmountDimes") val amountDimes: Long = 0,
    @SerializedName("PaymentMethod") val paymentMethod: String = "",
    @SerializedName("QrCode") val qrCode: String? = null,
    @SerializedName("ExpiresAt") val expiresAt: String? = null
)
