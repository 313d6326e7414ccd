/*
 * Gson target for the save-recording reply, which carries only a success flag.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class SaveRecordingResponse(
    @SerializedName("Success") val success: Boolean = false
)
