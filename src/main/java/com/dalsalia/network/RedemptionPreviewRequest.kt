/*
 * Redemption preview request body listing checkout items under the JSON key Items.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class RedemptionPreviewRequest(
    @SerializedName("Items") val items: List<VendingCheckoutItem>
)
