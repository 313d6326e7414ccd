/*
 * Confirm handler that rotates the screen in the chosen direction, clears the pending confirmation
 * state, then calls the dismiss callback, in that order.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class RotateConfirmAction(
    private val controller: SystemSettingsController,
    private val clockwise: Boolean,
    private val onDismiss: () -> Unit,
    private val showRotateConfirm: MutableState<Boolean?>
) : Function0<Unit> {
    override fun invoke() {
        controller.rotateScreen(clockwise)
        showRotateConfirm.value = null
        onDismiss()
    }
}
