package com.dalsalia.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Explicit retry tap callback. Hides the dialog and clears the countdown
 * before firing onRetry.
 */
internal class RetryAction(
    private val onRetry: () -> Unit,
    private val showErrorDialog: MutableState<Boolean>,
    private val retryCountdown: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        showErrorDialog.value = false
        // Zeroing the count switches the button back to the plain retry label before onRetry runs.
        retryCountdown.intValue = 0
        onRetry()
    }
}
