/*
 * Menu action that forwards its invocation to the settings controller's display size handler.
 */
package com.dalsalia.ui.components

internal class MainMenuSetDisplaySize internal constructor(
    private val controller: com.dalsalia.ui.components.SystemSettingsController,
) : () -> Unit {
    override fun invoke() {
        controller.setDisplaySize()
    }
}
