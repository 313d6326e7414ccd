/*
 * Describes one verification channel with a localized name and description; every field has a
 * default, so Gson leaves missing keys at those values.
 */
package com.dalsalia.network

import com.dalsalia.data.LocalizedName
import com.google.gson.annotations.SerializedName

// Channel Options (Verification Methods)

data class ChannelOption(
    @SerializedName("Channel") val channel: String = "",
    @SerializedName("Name") val name: LocalizedName = LocalizedName(),
    @SerializedName("Description") val description: LocalizedName = LocalizedName()
) {
    companion object {
        /**
         * Builds the option without a network call; passing another channel changes only the key,
         * while the WhatsApp name and descriptions stay fixed.
         */
        fun fallback(channel: String = "whatsapp") = ChannelOption(
            channel = channel,
            name = LocalizedName("WhatsApp", "WhatsApp", "WhatsApp"),
            description = LocalizedName("需要您已经注册并登录WhatsApp才能收取WhatsApp验证码。",
                "需要您已經註冊並登入WhatsApp才能收取WhatsApp驗證碼。",
                "You must have registered and signed in to WhatsApp to receive the verification code.")
        )
    }
}
