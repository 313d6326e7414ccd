/*
 * Describes one coupon parsed by Gson. It holds the ids and status, validity times kept as
 * strings, discount terms, and localized description and unavailability texts. Two computed flags
 * report whether either localized text has any content.
 */
package com.dalsalia.network

import com.dalsalia.data.LocalizedName
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor and missing keys keep
 * these values; monetary amounts stay strings.
 */
data class CouponItem(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("CouponId") val couponId: Int = 0,
    @SerializedName("Code") val code: String? = null,
    @SerializedName("Status") val status: String = "",
    @SerializedName("UsedAt") val usedAt: String? = null,
    @SerializedName("BeginAt") val beginAt: String? = null,
    @SerializedName("EndAt") val endAt: String? = null,
    @SerializedName("CreatedAt") val createdAt: String = "",
    @SerializedName("Name") val name: String = "",
    @SerializedName("DiscountType") val discountType: String = "",
    @SerializedName("DiscountValue") val discountValue: String = "0",
    @SerializedName("MaxDiscountAmount") val maxDiscountAmount: String = "0",
    @SerializedName("MinQuantity") val minQuantity: Int = 0,
    @SerializedName("MinOrderAmount") val minOrderAmount: String = "0",
    @SerializedName("Description") val description: LocalizedName = LocalizedName(),
    @SerializedName("Unavailable") val unavailable: LocalizedName = LocalizedName()
) {
    /**
     * True when any of the sc, tc or en texts holds a non-whitespace character; if all three are
     * blank, it is false.
     */
    val hasDescription: Boolean
        get() = description.sc.isNotBlank() || description.tc.isNotBlank() || description.en.isNotBlank()

    /**
     * Same check as hasDescription, applied to the unavailable text instead.
     */
    val hasUnavailableReason: Boolean
        get() = unavailable.sc.isNotBlank() || unavailable.tc.isNotBlank() || unavailable.en.isNotBlank()
}
