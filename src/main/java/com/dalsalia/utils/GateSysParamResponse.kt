/*
 * Wraps a Gson-parsed reply whose nullable operator string accompanies the nested, also nullable,
 * system parameter info.
 */
package com.dalsalia.utils

import com.google.gson.annotations.SerializedName

data class GateSysParamResponse(
    @SerializedName("operator")
    val operator: String?,
    @SerializedName("info")
    val info: GateSysParamInfo?
)
