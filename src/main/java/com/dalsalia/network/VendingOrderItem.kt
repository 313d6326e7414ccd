/*
 * Gson-mapped line of a vending order. Every constructor parameter has a default, so Kotlin also
 * generates a no-argument constructor, which leaves omitted JSON keys at zero or empty values.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingOrderItem(
    @SerializedName("ProductId") val productId: Int = 0,
    @SerializedName("Price") val price: String = "0",
    @SerializedName("OriginalPrice") val originalPrice: String = "0",
    @SerializedName("Quantity") val quantity: Int = 0,
    @SerializedName("VendingMachineId") val vendingMachineId: Int = 0,
    @SerializedName("GoodsName") val goodsName: String = "",
    @SerializedName("GoodsImg") val goodsImg: String = ""
)
