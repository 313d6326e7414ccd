/*
 * Prepares and opens the cabinet dialog by prefilling the device id field, clearing any earlier
 * result, then setting the show flag.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class MainMenuSubmenuContent17(private val cabinetDeviceIdDelegate: MutableState<TextFieldValue>, private val cabinetResultDelegate: MutableState<String?>, private val showCabinetDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit = run {
				// TextRange(6) collapses the selection at index 6, the end of the six-character
				// prefilled text.
				cabinetDeviceIdDelegate.value = TextFieldValue("800000", TextRange(6))
				cabinetResultDelegate.value = null
				showCabinetDialogDelegate.value = true
			}
}
