/*
 * Click callback that forwards to the controller's three-button-navigation toggle.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent12(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.toggleThreeButtonNavigation()
}
