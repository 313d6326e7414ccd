package com.dalsalia.ui.vending

import com.dalsalia.utils.capture.ScreenRecorder

/**
 * Suspends until stop finishes and returns whatever stop returns.
 */
private suspend fun stopScreenRecording(
    screenRecorder: ScreenRecorder
) = screenRecorder.stop()
