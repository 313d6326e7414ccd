/*
 * Cancels the clear confirmation by setting its shared visibility flag to false, and does nothing
 * more.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class CancelClearConfirmAction(
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
    }
}
