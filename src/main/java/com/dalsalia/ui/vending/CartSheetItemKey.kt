/*
 * Maps a lazy list index to the key that the key function gives that item.
 */
package com.dalsalia.ui.vending

class CartSheetItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
