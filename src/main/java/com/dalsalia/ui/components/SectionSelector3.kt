/*
 * Copies the given section, which may be null, into the shared section state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class SectionSelector3(
    private val sectionState: MutableState<MenuSection?>,
) : (MenuSection?) -> Unit {
    override fun invoke(it: MenuSection?) {
        sectionState.value = it
    }
}
