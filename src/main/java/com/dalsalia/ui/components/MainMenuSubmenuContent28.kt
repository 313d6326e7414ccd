/*
 * Click callback that forwards to the controller's reboot confirmation.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent28(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.confirmReboot()
}
