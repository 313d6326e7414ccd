/*
 * Key function that returns null for any value it is given.
 */
package com.dalsalia.ui.vending

internal object VendingProductsItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
