/*
 * Draws a white plus sign across the whole canvas: one horizontal and one vertical line cross at
 * the center and have rounded ends.
 */
package com.dalsalia.ui.vending

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

object PlusIconDraw : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
        // Converts 3.5 dp to pixels with the canvas density, for example 8.75 px at density 2.5.
        val strokeWidth = with(canvas) { 3.5f.dp.toPx() }
        val centerX = canvas.size.width / 2f
        val centerY = canvas.size.height / 2f
        // Round caps extend past each endpoint by half the stroke width, so the strokes reach
        // slightly beyond the canvas edges.
        canvas.drawLine(Color.White, Offset(0f, centerY), Offset(canvas.size.width, centerY), strokeWidth, cap = StrokeCap.Round)
        canvas.drawLine(Color.White, Offset(centerX, 0f), Offset(centerX, canvas.size.height), strokeWidth, cap = StrokeCap.Round)
    }
}
