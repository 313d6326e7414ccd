/*
 * Calls the submenu content lambda held in state on the caller's column scope. Reading the state
 * during composition means a replaced lambda takes effect on recomposition.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class MenuOverlaySubmenuContent(
    private val latestSubmenuContent: State<@Composable ColumnScope.() -> Unit>,
) {
    @Composable
    fun ColumnScope.Content() {
        latestSubmenuContent.value(this)
    }
}
