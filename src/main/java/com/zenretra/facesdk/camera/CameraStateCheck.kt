/*
 * Watches one camera for two failures: an open that takes too long, and a preview that stops
 * delivering frames. It uses delayed runnables on the default handler and reports through
 * ICameraStateCallback. Callers use openCamera when opening starts, onPreview for each frame and
 * closeCamera on close. The first frame after openCamera swaps the open watchdog for the preview
 * watchdog. mPreviewTime and mReopenCameraCount are the shared state, and reset clears both.
 */
package com.zenretra.facesdk.camera

import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafeCheck
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

/**
 * The constructor is private, so instances come only from Builder.build.
 */
class CameraStateCheck private constructor(private val mBuilder: Builder) {


    //Camera open timeout detection
    private val mOpenTimeoutRunnable = Runnable {
        // With the default cameraMaxReopenCount of 5, timeouts seen at counts 0 to 4 each raise
        // the count and request a reopen. The timeout seen at count 5 calls onCameraError instead.
        // The count returns to zero only in reset.
        if (mReopenCameraCount >= mBuilder.cameraMaxReopenCount) {
            sysPrint("CameraStateCheck $cameraName Camera opens abnormally retry count $mReopenCameraCount  max retries  ${mBuilder.cameraMaxReopenCount}")
            mBuilder.cameraStateCallback.onCameraError()
            return@Runnable
        }
        mReopenCameraCount++
        sysPrint("CameraStateCheck $cameraName Camera opens abnormally retry $mReopenCameraCount")
        // success becomes true only if mainSafeCheck actually runs the reopen callback.
        var success = false
        mainSafeCheck(SafeRunnable {
            success = true
            mBuilder.cameraStateCallback.onReopenCamera()
        })
        // On RK3568, if the reopen callback still has not run 5 seconds later, the system is
        // rebooted.
        if (ESFaceUtils.isRK3568()) {
            defaultPostDelayed(5 * 1000L, SafeRunnable {
                if (!success) {
                    ESSystem.instance().systemManager.reboot("CameraStateCheck Camera abnormal restart CommonCamera delay 12s")
                }
            })
        }
    }

    //Camera preview time out test time
    private var mPreviewTime = 0L

    //Number of retries opened by the camera
    private var mReopenCameraCount = 0


    /**
     * The runnable reposts itself every cameraPreviewCallbackTimeout while onPreview keeps
     * refreshing mPreviewTime. It stops reposting after the first check that finds the timestamp
     * stale.
     */
    private val mCheckPreviewRunnable = object : Runnable {
        override fun run() {
            if (!isIntervalTimePeriod(
                    mPreviewTime,
                    mBuilder.cameraPreviewCallbackTimeout.toLong()
                )
            ) {
                sysPrint("CameraStateCheck $cameraName Camera preview exception，Reopen the camera, interval from last preview ${(System.currentTimeMillis() - mPreviewTime)}")
                // Zeroing the timestamp makes the next onPreview call startPreview, so the
                // watchdog restarts once the reopened camera delivers frames.
                mPreviewTime = 0L
                mainSafeCheck(SafeRunnable {
                    mBuilder.cameraStateCallback.onReopenCamera()
                })
                return
            }
            //Preview is still arriving, check again later
            defaultPostDelayed(mBuilder.cameraPreviewCallbackTimeout.toLong(), this)
        }
    }


    fun reset() {
        mReopenCameraCount = 0
        mPreviewTime = 0
    }

    /**
     * 摄像头开启时检测
     */
    fun openCamera(openCameraTimeout: Int = mBuilder.openCameraTimeout) {
        logInfo("CameraStateCheck openCamera 2222")
        // Removing first leaves a single pending open timeout, so repeated calls restart the
        // countdown instead of stacking runnables.
        defaultRemoveCallback(mOpenTimeoutRunnable)
        //启动  开启超时检测
        defaultPostDelayed(openCameraTimeout.toLong(), mOpenTimeoutRunnable)
        // Zero means no frame yet, which lets the first onPreview start preview checking.
        mPreviewTime = 0L
    }


    /**
     * 摄像头关闭检测
     */
    fun closeCamera() {
        defaultRemoveCallback(mOpenTimeoutRunnable)
        defaultRemoveCallback(mCheckPreviewRunnable)
    }

    /**
     * 摄像头预览数据时检测
     */
    fun onPreview() {
        //首次收到预览数据时启动预览检测
        if (mPreviewTime <= 0) {
            startPreview()
        }
        // Every frame refreshes the timestamp that mCheckPreviewRunnable compares against the
        // timeout.
        mPreviewTime = System.currentTimeMillis()
    }

    /**
     * 摄像头开始预览检测
     */
    fun startPreview() {
        logInfo("CameraStateCheck 开始预览")
        // The open timeout is cancelled because a frame shows the open succeeded. With the default
        // 15000, the first preview check runs 15 s after the first frame.
        defaultRemoveCallback(mOpenTimeoutRunnable)
        defaultRemoveCallback(mCheckPreviewRunnable)
        //启动    预览超时检测
        defaultPostDelayed(mBuilder.cameraPreviewCallbackTimeout.toLong(), mCheckPreviewRunnable)
        mPreviewTime = System.currentTimeMillis()
    }

    /**
     * This label is used only in log messages, and any unlisted camera type maps to "Unknown".
     */
    private val cameraName: String
        private get() {
            return when (mBuilder.cameraStateCallback.getCameraType()) {
                CameraType.CAMERA_TYPE_IR -> {
                    "IR"
                }
                CameraType.CAMERA_TYPE_VL -> {
                    "VL"
                }
                CameraType.CAMERA_TYPE_USB_QR_CODE -> {
                    "usb qr code"
                }
                else -> {
                    "Unknown"
                }
            }
        }

    class Builder(val cameraStateCallback: ICameraStateCallback) {
        /**
         * These values are handed to defaultPostDelayed as delays. The open timeout defaults to 10
         * s and the preview timeout to 15 s.
         */
        var openCameraTimeout = 1000 * 10
        var cameraPreviewCallbackTimeout = 15 * 1000
        var cameraMaxReopenCount = 5            //摄像头异常后最大重新打开次数
        fun setOpenCameraTimeout(openCameraTimeout: Int): Builder {
            this.openCameraTimeout = openCameraTimeout
            return this
        }

        fun setCameraPreviewCallbackTimeout(cameraPreviewCallbackTimeout: Int): Builder {
            this.cameraPreviewCallbackTimeout = cameraPreviewCallbackTimeout
            return this
        }

        fun setCameraMaxReopenCount(cameraMaxReopenCount: Int): Builder {
            this.cameraMaxReopenCount = cameraMaxReopenCount
            return this
        }

        /**
         * The checker keeps this Builder and reads its fields on each use, so later setter calls
         * on the same Builder still take effect.
         */
        fun build(): CameraStateCheck {

            return CameraStateCheck(this)
        }

    }
}
