/*
 * Menu action whose invoke has an empty body, so selecting it does nothing.
 */
package com.dalsalia.ui.components

internal object MainMenuSubmenu32Action : () -> Unit {
    override fun invoke() {}
}
