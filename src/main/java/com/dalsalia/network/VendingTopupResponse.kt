/*
 * Gson-mapped top-up reply with a success flag, the balance as a string, an order number and a
 * message.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingTopupResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Balance") val balance: String = "0",
    @SerializedName("OrderNo") val orderNo: String = "",
    @SerializedName("Message") val message: String = ""
)
