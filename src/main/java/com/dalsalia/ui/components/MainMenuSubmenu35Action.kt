package com.dalsalia.ui.components

/**
 * Menu action that runs the exit maintenance mode callback first and then hides the menu.
 */
internal class MainMenuSubmenu35Action internal constructor(
    private val onExitMaintenanceMode: () -> Unit,
    private val onHide: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExitMaintenanceMode()
        onHide()
    }
}
