/*
 * Carries a success flag, a message and a StoreInfo; Store is nullable, so callers must handle a
 * reply without store data.
 */
package com.dalsalia.network

import com.dalsalia.data.StoreInfo
import com.google.gson.annotations.SerializedName

data class GetStoreResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String,
    @SerializedName("Store") val store: StoreInfo?
)
