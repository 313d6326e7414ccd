/*
 * Click callback that forwards to the controller's close-door action.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent16(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.closeDoor()
}
