/*
 * Request body listing vending checkout items, serialized under the Items key.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class CouponListRequest(
    @SerializedName("Items") val items: List<VendingCheckoutItem>
)
