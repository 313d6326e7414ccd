/*
 * Menu action that forwards its invocation to the settings controller's launch-on-startup toggle.
 */
package com.dalsalia.ui.components

internal class MainMenuToggleLaunchOnStartup internal constructor(
    private val controller: com.dalsalia.ui.components.SystemSettingsController,
) : () -> Unit {
    override fun invoke() {
        controller.toggleLaunchOnStartup()
    }
}
