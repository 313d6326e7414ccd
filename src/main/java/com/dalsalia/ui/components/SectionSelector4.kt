/*
 * Selection callback that stores the given section, including null, in the shared state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class SectionSelector4(
    private val sectionState: MutableState<MenuSection?>,
) : (MenuSection?) -> Unit {
    override fun invoke(it: MenuSection?) {
        sectionState.value = it
    }
}
