/*
 * Gson maps this product query reply: success flag, optional group, product list and default
 * points per 10 cents.
 */
package com.dalsalia.network

import com.dalsalia.data.VendingGroup
import com.dalsalia.data.VendingProduct
import com.google.gson.annotations.SerializedName

data class GetVendingProductsResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Group") val group: VendingGroup? = null,
    @SerializedName("Products") val products: List<VendingProduct> = emptyList(),
    @SerializedName("DefaultPointsPer10Cents") val defaultPointsPer10Cents: Int = 1
)
