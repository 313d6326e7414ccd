/*
 * Menu action that, when invoked, asks the shared settings controller to open mobile network
 * settings.
 */
package com.dalsalia.ui.components

internal class MainMenuLaunchMobileNetwork internal constructor(
    private val controller: com.dalsalia.ui.components.SystemSettingsController,
) : () -> Unit {
    override fun invoke() {
        controller.launchMobileNetworkSettings()
    }
}
