/*
 * Describes one catalog product read from JSON by Gson; only descriptions may be null, while names
 * fall back through LocalizedName.
 */
package com.dalsalia.data

import com.google.gson.annotations.SerializedName

data class ProductCatalog(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("Names") val names: LocalizedName = LocalizedName(),
    @SerializedName("Descriptions") val descriptions: LocalizedName? = null,
    @SerializedName("ImageUrl") val imageUrl: String = ""
)
