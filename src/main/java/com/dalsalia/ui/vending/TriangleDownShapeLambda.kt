/*
 * Builds a downward-pointing triangle with the top edge spanning the full width and the apex at
 * bottom centre.
 */
package com.dalsalia.ui.vending

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection

internal object TriangleDownShapeLambda : (Path, Size, LayoutDirection) -> Unit {
    override fun invoke(
        path: Path,
        size: Size,
        direction: LayoutDirection,
    ) {
        // For a 40×20 size the points are (0,0), (40,0) and (20,20); layout direction is not read,
        // so right-to-left gives the same shape.
        path.moveTo(0f, 0f)
        path.lineTo(size.width, 0f)
        path.lineTo(size.width / 2f, size.height)
        path.close()
    }
}
