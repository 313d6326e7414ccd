/*
 * Resets the nullable rotate-confirmation state to null when invoked, the same value the confirm
 * action sets after rotating.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class DismissRotateConfirmAction(
    private val showRotateConfirm: MutableState<Boolean?>
) : Function0<Unit> {
    override fun invoke() {
        showRotateConfirm.value = null
    }
}
