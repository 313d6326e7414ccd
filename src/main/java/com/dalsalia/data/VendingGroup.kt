/*
 * Maps a vending group's JSON into typed fields; since every parameter has a default, a missing
 * key keeps that default instead of arriving null.
 */
package com.dalsalia.data

import com.google.gson.annotations.SerializedName

/**
 * A vending group of a store, with its own Octopus settings
 * (port/image/sync time).
 */
data class VendingGroup(
    @SerializedName("Id")
    val id: Int = 0,

    @SerializedName("StoreId")
    val storeId: Int = 0,

    @SerializedName("Names")
    val names: LocalizedName = LocalizedName(),

    @SerializedName("OctopusPort")
    val octopusPort: String = "/dev/ttyS0",

    @SerializedName("OctopusDisplayImage")
    val octopusDisplayImage: String = "",

    @SerializedName("OctopusSyncTime")
    val octopusSyncTime: String = "",

    /** 1-99 percent; 100 = no member discount. */
    @SerializedName("MemberDiscountRate")
    val memberDiscountRate: Int = 100,

    @SerializedName("ConfirmPhone")
    val confirmPhone: Boolean = true,

    @SerializedName("Enabled")
    val enabled: Boolean = true
) {
    /**
     * True only for rates 1 to 99, so 85 gives true while 100, 0, negatives and anything above 100
     * all mean no discount.
     */
    fun hasMemberDiscount(): Boolean = memberDiscountRate in 1..99
}
