/*
 * Cleans up a screen recording when its Compose effect leaves the composition, but only if that
 * recording is still marked active.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.dalsalia.utils.capture.RecordingStore
import com.dalsalia.utils.capture.ScreenRecorder

class RecordingDisposer(
    private val disposableEffectScope: DisposableEffectScope,
    private val recordingActive: MutableState<Boolean>,
    private val screenRecorder: ScreenRecorder,
    private val recordingName: MutableState<String?>,
    private val recordingStore: RecordingStore,
) : DisposableEffectResult {
    override fun dispose() {
        if (recordingActive.value) {
            // The flag is cleared first, so a second dispose does nothing.
            recordingActive.value = false
            // Each discard is wrapped in runCatching, so a failing recorder or store cannot make
            // dispose throw, and the reserved name is still discarded after a recorder failure.
            runCatching { screenRecorder.discard() }
            recordingName.value?.let { n -> runCatching { recordingStore.discardReserved(n) } }
        }
    }
}
