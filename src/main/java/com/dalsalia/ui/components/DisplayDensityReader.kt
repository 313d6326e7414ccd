/*
 * Invoking an instance suspends and returns the density the controller's settings manager reports.
 */
package com.dalsalia.ui.components

class DisplayDensityReader(private val controller: SystemSettingsController) {
    suspend operator fun invoke(): Int = controller.systemSettingsManager.getDisplayDensity()
}
