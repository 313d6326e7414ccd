/*
 * Click callback that forwards to the controller's Wi-Fi settings launcher.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent2(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.launchWifiSettings()
}
