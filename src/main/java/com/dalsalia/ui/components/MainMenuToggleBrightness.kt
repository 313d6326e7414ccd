/*
 * Menu action that forwards its invocation to the settings controller's brightness toggle.
 */
package com.dalsalia.ui.components

internal class MainMenuToggleBrightness internal constructor(
    private val controller: com.dalsalia.ui.components.SystemSettingsController,
) : () -> Unit {
    override fun invoke() {
        controller.toggleBrightness()
    }
}
