/*
 * Click callback that forwards to the controller's open-door action.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent15(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.openDoor()
}
