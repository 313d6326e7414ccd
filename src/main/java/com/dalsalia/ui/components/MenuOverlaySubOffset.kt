/*
 * Supplies a fixed submenu offset, using the same pixel coordinates for any density.
 */
package com.dalsalia.ui.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class MenuOverlaySubOffset(
    private val subX: Int,
    private val subY: Int,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(subX, subY)
}
