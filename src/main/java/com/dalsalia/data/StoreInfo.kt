package com.dalsalia.data

import com.google.gson.annotations.SerializedName

/**
 * Without a no-arg constructor, Gson fills fields directly, so a missing id, names or servicePhone
 * arrives null despite its type.
 */
data class StoreInfo(
    @SerializedName("Id")
    val id: String,

    @SerializedName("Names")
    val names: StoreNames,

    @SerializedName("ServicePhone")
    val servicePhone: String,

    @SerializedName("Tint")
    val tint: String? = null,

    @SerializedName("BindCode")
    val bindCode: String? = null,

    @SerializedName("PageTimeout")
    val pageTimeout: Int? = null,

    @SerializedName("ConfirmPhone")
    val confirmPhone: Boolean? = null,

    @SerializedName("RestartTime")
    val restartTime: String? = null
)
