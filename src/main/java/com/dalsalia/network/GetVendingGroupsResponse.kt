/*
 * Wraps a success flag and the VendingGroup list under the JSON key Groups, which is empty by
 * default.
 */
package com.dalsalia.network

import com.dalsalia.data.VendingGroup
import com.google.gson.annotations.SerializedName

data class GetVendingGroupsResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Groups") val groups: List<VendingGroup> = emptyList()
)
