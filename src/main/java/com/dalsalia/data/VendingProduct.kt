package com.dalsalia.data

import com.google.gson.annotations.SerializedName

/**
 * A product inside a vending machine. Per-machine names, descriptions and
 * image take precedence over the embedded catalog product.
 */
data class VendingProduct(
    @SerializedName("Id") val id: Int = 0,
    @SerializedName("ProductId") val productId: Int = 0,
    @SerializedName("VendingMachineId") val vendingMachineId: Int = 0,
    @SerializedName("Names") val names: LocalizedName = LocalizedName(),
    @SerializedName("Descriptions") val descriptions: LocalizedName? = null,
    @SerializedName("ImageUrl") val imageUrl: String = "",
    @SerializedName("Price") val price: String = "0",
    @SerializedName("MemberPrice") val memberPrice: String? = null,
    @SerializedName("SortOrder") val sortOrder: Int = 0,
    @SerializedName("Stock") val stock: Int = 0,
    @SerializedName("Enabled") val enabled: Boolean = true,
    @SerializedName("PointsCost") val pointsCost: Int = 0,
    @SerializedName("AllowPointsShortfall") val allowPointsShortfall: Boolean = false,
    // Catalog product embedded in the response
    @SerializedName("Product") val product: ProductCatalog? = null
) {
    /** Per-machine override first; fall back to catalog product display */
    fun displayNames(): LocalizedName =
        if (names.sc.isNotBlank() || names.tc.isNotBlank() || names.en.isNotBlank()) names else product?.names ?: LocalizedName()
    /**
     * The per-machine descriptions win only when at least one language is non-blank; otherwise the
     * catalog descriptions are used, and the result is null when no catalog product is embedded.
     */
    fun displayDescriptions(): LocalizedName? =
        if (descriptions != null && (descriptions.sc.isNotBlank() || descriptions.tc.isNotBlank() || descriptions.en.isNotBlank())) descriptions else product?.descriptions
    /**
     * A blank or whitespace-only image URL falls back to the catalog image; the result is an empty
     * string when no catalog product is embedded.
     */
    fun displayImageUrl(): String = imageUrl.ifBlank { product?.imageUrl ?: "" }
}
