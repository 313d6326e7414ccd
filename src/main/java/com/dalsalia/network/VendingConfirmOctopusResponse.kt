/*
 * Carries the reply to an Octopus vending confirmation, mapped by Gson from PascalCase JSON keys,
 * with machine ids split into opened and failed lists.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class VendingConfirmOctopusResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String = "",
    @SerializedName("OpenedMachineIds") val openedMachineIds: List<Int> = emptyList(),
    @SerializedName("FailedMachineIds") val failedMachineIds: List<Int> = emptyList(),
)
