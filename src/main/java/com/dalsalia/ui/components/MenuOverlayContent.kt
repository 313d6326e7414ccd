/*
 * Composable content for the overlay's root menu that draws a MenuPanel with the given height cap
 * and column content.
 */
package com.dalsalia.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// Root menu panel shown inside the overlay's animated visibility.
internal class MenuOverlayContent(
    private val rootMaxHeight: Dp,
    private val rootContent: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The width always comes from RootMenuWidth, so only the height cap and content vary
        // between instances.
        MenuPanel(RootMenuWidth, rootMaxHeight, rootContent)
    }
}
