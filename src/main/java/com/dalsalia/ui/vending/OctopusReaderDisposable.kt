package com.dalsalia.ui.vending

import androidx.compose.runtime.DisposableEffectResult
import com.dalsalia.hardware.octopus.OctopusReader

/** Disconnects the Octopus reader when the screen is left. */
internal class OctopusReaderDisposable(
    private val octopusReader: OctopusReader
) : DisposableEffectResult {
    override fun dispose() {
        // This runs when the effect leaves composition or its keys change.
        octopusReader.disconnect()
    }
}
