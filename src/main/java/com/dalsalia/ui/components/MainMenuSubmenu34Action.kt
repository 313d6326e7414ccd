package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

/**
 * Menu action that sets the clear-confirmation state to true and then hides the menu; the state
 * change happens before the hide callback runs.
 */
internal class MainMenuSubmenu34Action(
    private val onHide: () -> Unit,
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = true
        onHide()
    }
}
