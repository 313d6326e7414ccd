/*
 * Click callback that forwards to the controller's pointer-location toggle.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent10(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.togglePointerLocation()
}
