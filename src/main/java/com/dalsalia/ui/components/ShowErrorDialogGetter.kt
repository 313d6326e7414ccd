package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

/**
 * Getter lambda: returns the current `showErrorDialog` state of
 * [VerificationForm].
 */
internal class ShowErrorDialogGetter(
    private val showErrorDialog: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * Reads the state on every call, so callers always see its current value.
     */
    override fun invoke(): Boolean = showErrorDialog.value
}
