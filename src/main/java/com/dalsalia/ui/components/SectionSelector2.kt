/*
 * Sets the shared section state to the given section. Passing null stores null there.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class SectionSelector2(
    private val sectionState: MutableState<MenuSection?>,
) : (MenuSection?) -> Unit {
    override fun invoke(it: MenuSection?) {
        sectionState.value = it
    }
}
