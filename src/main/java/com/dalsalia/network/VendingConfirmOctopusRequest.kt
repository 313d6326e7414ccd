/*
 * Request body sent to confirm an Octopus card payment, serialized by Gson with PascalCase keys.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

/**
 * Remaining and transaction values are whole Ints; discount and scheme names are optional and left
 * out of the JSON when null.
 */
data class VendingConfirmOctopusRequest(
    @SerializedName("TransactionId") val transactionId: String,
    @SerializedName("CardId") val cardId: String,
    @SerializedName("RemainingValue") val remainingValue: Int,
    @SerializedName("TransactionValue") val transactionValue: Int,
    @SerializedName("DiscountAmount") val discountAmount: Int? = null,
    @SerializedName("SchemeNames") val schemeNames: List<String>? = null
)
