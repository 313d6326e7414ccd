/*
 * Click callback that sets the base URL dialog's show flag to true in shared state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class MainMenuSubmenuContent26(private val showBaseUrlDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showBaseUrlDialogDelegate.value = true
    }
}
