/*
 * Draws a row's number as bold 18sp text inside a row-scoped button body.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Row number label of the row-sequence button. */
internal class RowLabelContent(private val row: Int) {
    @Composable
    fun invoke(slotButton: RowScope) {
        Text(
            text = row.toString(),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
