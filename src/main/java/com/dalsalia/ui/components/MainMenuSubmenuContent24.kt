/*
 * Click callback that forwards to the controller's set-launcher action.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent24(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.setLauncher()
}
