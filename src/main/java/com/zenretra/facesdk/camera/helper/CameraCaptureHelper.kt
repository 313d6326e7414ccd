/*
 * Passes a single preview frame to a caller outside the preview path. getCaptureData raises
 * isCapture when no frame is stored and spins under a lock until capture stores one or the time
 * window ends. It then returns a copy and clears both the frame and the flag; capture stores a
 * frame and lowers the flag.
 */
package com.zenretra.facesdk.camera.helper

import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.ext.isMainThread
import com.zenretra.facesdk.utils.log.sysPrint
import java.util.concurrent.atomic.AtomicBoolean

class CameraCaptureHelper {

    /**
     * Volatile so the spin loop in getCaptureData sees a frame written by another thread.
     */
    @Volatile
    private var mCaptureData: ByteArray? = null
    val isCapture by lazy { AtomicBoolean(false) }

    fun capture(byteArray: ByteArray) {
        mCaptureData = byteArray
        isCapture.set(false)
    }

    private val mSynCapture = Any()

    fun getCaptureData(timeout: Long = 200): ByteArray? {
        if (isMainThread()) {
            sysPrint("CameraCaptureHelper Please do not call on the main thread")
        }
        sysPrint("CameraCaptureHelper capture --- start")
        var byteArray: ByteArray? = null

        synchronized(mSynCapture) {
            sysPrint("CameraCaptureHelper capture --- start 1")
            if (mCaptureData == null) {
                isCapture.set(true)
            }
            sysPrint("CameraCaptureHelper capture --- start 2  $timeout")
            val mills = System.currentTimeMillis()
            // 等待预览帧写入, 直到超时
            while (mCaptureData == null && isIntervalTimePeriod(mills, timeout)) {
            }

            sysPrint("CameraCaptureHelper capture --- end $mCaptureData")

            byteArray = mCaptureData?.clone()
            isCapture.set(false)
            mCaptureData = null
        }
        return byteArray
    }
}
