/*
 * Stops the given screen recorder and returns whatever its stop call returns.
 */
package com.dalsalia.ui.vending

import com.dalsalia.utils.capture.ScreenRecorder

internal suspend fun stopScreenRecording(
    screenRecorder: ScreenRecorder
) = screenRecorder.stop()
