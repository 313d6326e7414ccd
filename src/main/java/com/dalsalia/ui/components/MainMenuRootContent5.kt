/*
 * Callback that writes the chosen menu section into shared Compose state, so any composable
 * reading it recomposes.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class MainMenuRootContent5(private val sectionDelegate: MutableState<MenuSection>) : (MenuSection) -> Unit {
    override fun invoke(section: MenuSection): Unit {
        sectionDelegate.value = section
    }
}
