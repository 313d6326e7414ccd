/*
 * Click callback that sets the rotate-confirmation show flag to true in shared state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class MainMenuSubmenuContent31(private val showRotateConfirmDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showRotateConfirmDelegate.value = true
    }
}
