/*
 * Lays out one receipt line as a label and a value across the full width, and turns amounts held
 * in dimes into dollar text.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

@Composable
fun ReceiptRow(label: String, value: String, bold: Boolean = false) {
    // Composes nothing when both texts are blank, so an empty entry takes no vertical space.
    if (label.isBlank() && value.isBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights give each text half the row; long text wraps inside its half.
        Text(label, Modifier.weight(1f), fontSize = 13.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        Text(value, Modifier.weight(1f), fontSize = 13.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.End)
    }
}

fun formatHKD(dimes: Long): String {
    // Scale 1 keeps one decimal place, so 1234 dimes gives "$ 123.4".
    val decimal = BigDecimal(dimes).divide(BigDecimal(10), 1, RoundingMode.HALF_UP)
    return "$ $decimal"
}
