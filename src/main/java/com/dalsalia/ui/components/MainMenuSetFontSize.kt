/*
 * Menu action that forwards its invocation to the settings controller's font size handler.
 */
package com.dalsalia.ui.components

internal class MainMenuSetFontSize internal constructor(
    private val controller: com.dalsalia.ui.components.SystemSettingsController,
) : () -> Unit {
    override fun invoke() {
        controller.setFontSize()
    }
}
