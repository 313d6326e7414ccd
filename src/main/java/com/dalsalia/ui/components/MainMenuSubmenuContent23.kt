/*
 * Click callback that forwards to the controller's force-stop-other-apps action.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent23(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.forceStopOtherApps()
}
