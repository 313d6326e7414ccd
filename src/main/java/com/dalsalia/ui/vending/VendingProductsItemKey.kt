/*
 * Turns a list index into a key by applying the key function to that item; an index outside the
 * list throws.
 */
package com.dalsalia.ui.vending

internal class VendingProductsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
