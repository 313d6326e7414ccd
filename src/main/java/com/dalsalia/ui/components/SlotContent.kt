/*
 * Picks what a slot button shows: a small progress spinner when isCurrent is true, otherwise the
 * column number.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Column number, or a spinner while this slot is running. */
internal class SlotContent(private val isCurrent: Boolean, private val col: Int) {
    @Composable
    fun invoke(slotButton: RowScope) {
        if (isCurrent) {
            // The 22dp size with a 2dp stroke keeps the spinner near the height of the 18sp number
            // it replaces.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            // Same bold 18sp style as the row label, so column and row buttons read alike.
            Text(
                text = col.toString(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
