/*
 * Gson-mapped request body that carries one order number for creating a scan.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class CreateScanRequest(
    @SerializedName("OrderNumber")
    val orderNumber: String
)
