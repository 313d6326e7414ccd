/*
 * Empties the cabinet device ID field. It sets empty text with a collapsed selection at 0, because
 * any other cursor offset would be out of range.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class ClearCabinetDeviceIdAction(
    private val cabinetDeviceId: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        cabinetDeviceId.value = TextFieldValue("", TextRange(0))
    }
}
