/*
 * Key function that returns null for any item, so the lazy list uses its default position-based
 * keys.
 */
package com.dalsalia.ui.vending

object CartSheetNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
