/*
 * Calls the root content lambda held in state on its own column scope. Reading that state in
 * composition makes a new lambda show on recomposition.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class MenuOverlayRootContent(
    private val latestRootContent: State<@Composable ColumnScope.() -> Unit>,
) {
    @Composable
    fun ColumnScope.Content() {
        latestRootContent.value(this)
    }
}
