/*
 * Click callback that sets the spring dialog's show flag to true in shared state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class MainMenuSubmenuContent18(private val showSpringDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showSpringDialogDelegate.value = true
    }
}
