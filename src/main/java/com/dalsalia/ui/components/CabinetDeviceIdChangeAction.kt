package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class CabinetDeviceIdChangeAction(
    private val cabinetDeviceId: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    /**
     * Any cursor move or range selection the user makes is dropped on every edit.
     */
    override fun invoke(it: TextFieldValue) {
        // Keep the cursor at the end of the text.
        cabinetDeviceId.value = it.copy(selection = TextRange(it.text.length))
    }
}
