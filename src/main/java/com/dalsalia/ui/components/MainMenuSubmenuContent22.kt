/*
 * Click callback that forwards to the controller's app restart action.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent22(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.restartApp()
}
