/*
 * Holds a channel-options reply parsed by Gson: the channel list, default and last channel names,
 * and a skip-verification flag.
 */
package com.dalsalia.network

import com.google.gson.annotations.SerializedName

data class ChannelOptionsResponse(
    @SerializedName("Channels") val channels: List<ChannelOption> = emptyList(),
    @SerializedName("DefaultChannel") val defaultChannel: String = "",
    @SerializedName("LastChannel") val lastChannel: String = "",
    @SerializedName("SkipVerification") val skipVerification: Boolean = false
)
