/*
 * One vending order read by Gson, with its number, status and door status, a total amount kept as
 * a string defaulting to "0", and its item lines.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingOrder(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("OrderNo") val orderNo: String = "",
    @SerializedName("Status") val status: String = "",
    @SerializedName("DoorStatus") val doorStatus: String = "",
    @SerializedName("TotalAmount") val totalAmount: String = "0",
    @SerializedName("Items") val items: List<VendingOrderItem> = emptyList(),
)
