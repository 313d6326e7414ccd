package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

/**
 * Explicit dismiss tap callback. Only flips [showErrorDialog] to false.
 */
internal class DismissErrorDialogAction(
    private val showErrorDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Leaves the countdown untouched, unlike the retry action, which zeroes it.
        showErrorDialog.value = false
    }
}
