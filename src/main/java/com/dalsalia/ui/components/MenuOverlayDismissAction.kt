/*
 * Reads the dismiss lambda from state at call time, so the latest one runs.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.State

private class MenuOverlayDismissAction(
    private val latestOnDismiss: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        latestOnDismiss.value()
    }
}
