/*
 * Confirms the clear in three steps: it hides the prompt, runs the clear callback if one was given
 * (a null one is skipped), then calls dismiss.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class ClearConfirmAction(
    private val onClearStore: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
        onClearStore?.invoke()
        onDismiss()
    }
}
