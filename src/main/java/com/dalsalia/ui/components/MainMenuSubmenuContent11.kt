/*
 * Click callback that forwards to the controller's status-bar toggle.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent11(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.toggleStatusBar()
}
