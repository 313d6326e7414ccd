package com.dalsalia.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp

/**
 * Layered menu overlay rendered on top of the whole screen.
 *
 * The root menu is positioned like a dropdown — directly under the anchor —
 * and animates in like a dropdown (fade + vertical expand). When [section] is non-null and its
 * bounds are known, the submenu content opens BESIDE that menu item, flush with its top.
 *
 * @param anchor anchor bounds in root coordinates.
 * @param section active submenu section, or null while only the root menu is open.
 * @param onDismiss called when the scrim under all menus is tapped.
 */
@Composable
private fun MenuOverlay(
    anchor: IntRect,
    section: MenuSection?,
    itemBounds: Map<MenuSection, IntRect>,
    onDismiss: () -> Unit,
    rootMenu: @Composable ColumnScope.() -> Unit,
    submenu: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Offsets take pixels, so the dp sizes are rounded to px once here.
    val rootWidthPx = with(density) { RootMenuWidth.roundToPx() }
    val subWidthPx = with(density) { SubmenuWidth.roundToPx() }
    val marginPx = with(density) { 8.dp.roundToPx() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenWidthPx = with(density) { maxWidth.roundToPx() }
        val screenHeightPx = with(density) { maxHeight.roundToPx() }

        // Dismiss scrim (single source of truth for outside-click dismissal).
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onDismiss() },
        )

        // Root menu — anchored like a dropdown under the anchor, kept inside the screen width.
        val rootX = anchor.left.coerceAtMost((screenWidthPx - rootWidthPx - marginPx).coerceAtLeast(0))
        val rootY = anchor.bottom
        // The height is limited to the space below the anchor minus the margin. For example, 800 -
        // 100 - 16 = 684px.
        val rootMaxHeight = with(density) { (screenHeightPx - rootY - marginPx).toDp() }

        // Entrance animation: fade + vertical expand from the top.
        var shown by remember { mutableStateOf(false) }
        // Flipping to true after the first composition gives AnimatedVisibility a false-to-true
        // change, so the enter animation runs; starting at true would show the menu without
        // animating.
        LaunchedEffect(Unit) { shown = true }
        AnimatedVisibility(
            visible = shown,
            modifier = Modifier.offset { IntOffset(rootX, rootY) },
            enter = fadeIn(tween(150), initialAlpha = 0f) +
                expandVertically(tween(150), expandFrom = Alignment.Top),
        ) {
            Column(Modifier.width(RootMenuWidth).heightIn(max = rootMaxHeight)) {
                rootMenu()
            }
        }

        // Submenu for the hovered item: to its RIGHT if it fits, otherwise to its left, flush with the item's top.
        val hovered = section?.let { itemBounds[it] }
        // The submenu stays hidden until the item's bounds have been reported, even when a section
        // is active.
        if (section != null && hovered != null) {
            // Opening right needs room for the margin too. At 2x density, with a 1080px screen,
            // hovered.right = 700 and a 480px panel, 700 + 480 + 16 > 1080, so it opens left.
            val fitsRight = hovered.right + subWidthPx + marginPx <= screenWidthPx
            // On the left side, x is clamped at 0, so a narrow screen can make the panel overlap
            // the item.
            val subX = if (fitsRight) hovered.right else (hovered.left - subWidthPx).coerceAtLeast(0)
            val subY = hovered.top
            val subMaxHeight = with(density) { (screenHeightPx - subY - marginPx).toDp() }
            // Drawn after the root menu, so it sits above it in the Box. It appears without an
            // entrance animation.
            MenuPanel(
                width = SubmenuWidth,
                maxHeight = subMaxHeight,
                content = submenu,
                modifier = Modifier.offset { IntOffset(subX, subY) },
            )
        }
    }
}

/** Root menu expanded width. */
val RootMenuWidth = 200.dp

/** Submenu panel width. */
private val SubmenuWidth = 240.dp
