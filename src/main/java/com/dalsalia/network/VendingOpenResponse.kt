/*
 * Reply to a vending open request, mapped by Gson from PascalCase keys. Beyond success and
 * message, it may carry balance and required amount as strings, created and failed order ids and
 * numbers, a block flag with a localized message, and an amount in dimes.
 */
package com.dalsalia.network

import com.dalsalia.data.LocalizedName
import com.google.gson.annotations.SerializedName

data class VendingOpenResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String = "",
    @SerializedName("Balance") val balance: String? = null,
    @SerializedName("RequiredAmount") val requiredAmount: String? = null,
    @SerializedName("OrderIds") val orderIds: List<Int>? = null,
    @SerializedName("OrderNos") val orderNos: List<String>? = null,
    @SerializedName("FailedOrderIds") val failedOrderIds: List<Int>? = null,
    @SerializedName("Blocked") val blocked: Boolean = false,
    @SerializedName("BlockedMessage") val blockedMessage: LocalizedName? = null,
    @SerializedName("AmountDimes") val amountDimes: Long = 0,
)
