/*
 * Click callback that forwards to the controller's settings launcher.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent25(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.launchSettings()
}
