/*
 * Click callback that forwards to the controller's test-audio playback.
 */
package com.dalsalia.ui.components

private class MainMenuSubmenuContent21(private val controller: SystemSettingsController) : () -> Unit {
    override fun invoke(): Unit = controller.playTestAudio()
}
