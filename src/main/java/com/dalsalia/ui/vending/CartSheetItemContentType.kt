/*
 * Maps a lazy list index to the content type of the item at that index.
 */
package com.dalsalia.ui.vending

class CartSheetItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
