/*
 * Maps a grid index to its item's content type via the supplied function.
 */
package com.dalsalia.ui.vending

class VendingItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
