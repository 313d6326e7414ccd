/*
 * Counts received frames and, once more than a second has passed since the window started,
 * computes frames per second, logs it under logTag and starts a new window.
 */
package com.zenretra.facesdk.camera.helper

import com.zenretra.facesdk.utils.log.logInfo

class CameraFpsHelper(private val logTag: String) {
    private var startTime: Long = 0
    private var framesCount: Int = 0
    var fps: Double = 0.0
        private set

    fun frameReceived() {
        framesCount++

        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }

        val now = System.currentTimeMillis()
        val diff = now - startTime
        if (diff > 1000) {
            // For example, 30 frames over 1200 ms gives 25.0.
            fps = framesCount.toDouble() / (diff.toDouble() / 1000)
            val fps = fps
            startTime = now
            framesCount = 0
            onFpsUpdated(fps)
        }
    }

    private fun onFpsUpdated(fps: Double) {
        logInfo("$logTag FPS:$fps", logTag)
    }

}
