/*
 * Supplies a fixed root menu offset that ignores screen density and returns the same position
 * every time.
 */
package com.dalsalia.ui.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class MenuOverlayRootOffset(
    private val rootX: Int,
    private val rootY: Int,
) : (Density) -> IntOffset {
    /**
     * IntOffset is in pixels, so rootX and rootY must already be pixel values.
     */
    override fun invoke(density: Density): IntOffset = IntOffset(rootX, rootY)
}
