/*
 * Each call applies the density fixed at construction through the controller's settings manager
 * and returns its shell command result.
 */
package com.dalsalia.ui.components

import com.dalsalia.services.ShellCommandResult

class DisplayDensitySetter(
    private val controller: SystemSettingsController,
    private val newDensity: Int
) {
    suspend operator fun invoke(): ShellCommandResult =
        controller.systemSettingsManager.setDisplayDensity(newDensity)
}
