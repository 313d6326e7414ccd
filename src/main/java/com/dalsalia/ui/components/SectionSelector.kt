/*
 * Writes the chosen section, or null, into the shared section state. The last call wins.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class SectionSelector(
    private val sectionState: MutableState<MenuSection?>,
) : (MenuSection?) -> Unit {
    override fun invoke(it: MenuSection?) {
        sectionState.value = it
    }
}
