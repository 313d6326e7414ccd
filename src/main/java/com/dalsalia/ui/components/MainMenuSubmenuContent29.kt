/*
 * Click callback that forwards to the controller's shutdown confirmation.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent29(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.confirmShutdown()
}
