/*
 * Request body with an optional device id, sent as JSON key device_id.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class OpenCabinetRequest(
    @SerializedName("device_id") val deviceId: String? = null
)
