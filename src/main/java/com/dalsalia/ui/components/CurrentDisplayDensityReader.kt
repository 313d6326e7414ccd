/*
 * Callable that suspends to fetch the display density from the controller's settings manager.
 */
package com.dalsalia.ui.components

class CurrentDisplayDensityReader(private val controller: SystemSettingsController) {
    suspend operator fun invoke(): Int = controller.systemSettingsManager.getDisplayDensity()
}
