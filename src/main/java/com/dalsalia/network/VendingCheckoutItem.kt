/*
 * One line of a vending checkout: a store product and how many to buy.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingCheckoutItem(
    @SerializedName("StoreProductId") val storeProductId: Int,
    @SerializedName("Quantity") val quantity: Int
)
