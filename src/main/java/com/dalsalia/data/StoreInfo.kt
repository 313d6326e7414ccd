package com.dalsalia.data

import com.google.gson.annotations.SerializedName

/**
 * Without a no-arg constructor, Gson fills fields directly, so a missing Id, Names or ServicePhone
 * arrives null despite its type.
 */
data class StoreInfo(
    @SerializedName("Id")
    val Id: String,

    @SerializedName("Names")
    val Names: StoreNames,

    @SerializedName("ServicePhone")
    val ServicePhone: String,

    @SerializedName("Tint")
    val Tint: String? = null,

    @SerializedName("BindCode")
    val BindCode: String? = null,

    @SerializedName("PageTimeout")
    val PageTimeout: Int? = null,

    @SerializedName("ConfirmPhone")
    val ConfirmPhone: Boolean? = null,

    @SerializedName("RestartTime")
    val RestartTime: String? = null
)
