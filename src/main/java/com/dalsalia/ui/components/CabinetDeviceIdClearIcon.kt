/*
 * Shows a trailing clear button for the cabinet device ID field, and only while the shared text
 * state is non-empty.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

private class CabinetDeviceIdClearIcon(
    private val cabinetDeviceId: MutableState<TextFieldValue>,
) {
    @Composable
    operator fun invoke() {
        // When the text is empty the button is not composed at all, so nothing is drawn and
        // nothing can be tapped.
        if (cabinetDeviceId.value.text.isNotEmpty()) {
            // Tapping replaces the value with empty text and the cursor at offset 0, the only
            // valid position in empty text.
            IconButton(onClick = { cabinetDeviceId.value = TextFieldValue("", TextRange(0)) }) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = "Clear",
                    tint = GatePassTheme.textSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
