/*
 * Menu action that forwards its invocation to the settings controller's volume toggle.
 */
package com.dalsalia.ui.components

internal class MainMenuToggleVolume internal constructor(
    private val controller: com.dalsalia.ui.components.SystemSettingsController,
) : () -> Unit {
    override fun invoke() {
        controller.toggleVolume()
    }
}
