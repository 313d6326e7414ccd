/*
 * Connects a UVC texture view to the shared UVCCameraHelperNew and forwards USB attach, detach and
 * connect events to a UsbCameraCore built for the configured camera type. Each preview frame is
 * cloned, reported to the state checker, passed to the callback, and handed to the capture helper
 * when a capture is pending. The first frame after init or after a reopen also fires
 * onCameraOpenSuccess. The state checker calls back into reopenCamera, which can restart USB first
 * if no QR-code camera is found. Lifecycle and preview calls delegate to the core, and the checker
 * is reset on start and closed whenever the camera is stopped.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.app.Activity
import android.hardware.usb.UsbDevice
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelperNew
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.widget.CameraViewInterface
import com.serenegiant.usb.widget.UVCCameraTextureView
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.CameraStateCheck
import com.zenretra.facesdk.camera.IUsbCamera
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.other.usb.readUsbDevice
import com.zenretra.facesdk.other.usb.reopenUsb
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.concurrent.thread

/**
 * 设备的摄像头插拔管理
 */
class CommonUsbCamera(
    private val mActivity: Activity,
    private val mUVCView: UVCCameraTextureView,
    private val mCameraCallback: ICameraCallback,
    private var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getIROpenParams()
) : IUsbCamera {

    /**
     * Singleton from getInstance(); the same instance is handed to mQrCodeUsbCamera, so both drive
     * one helper.
     */
    private var mUVCCameraHelper: UVCCameraHelperNew
    private val mQrCodeUsbCamera: UsbCameraCore
    private var mCaptureHelper: CameraCaptureHelper
    private val mCameraStateCheck: CameraStateCheck
    /**
     * Time of the last USB restart, 0 until the first one; checkUsbCameraState compares it against
     * a 1_000 ms window.
     */
    private var mReopenUsbTime: Long = 0L
    /**
     * Set true in init and before each reopen; the next frame clears it, so onCameraOpenSuccess
     * fires once per open.
     */
    private var isFirstPreview: Boolean = false

    /**
     * Builds the listener given to initUSBMonitor; every callback ignores a null device.
     */
    private fun getDevConnectListener(): UVCCameraHelperNew.OnMyDevConnectListener {
        return object : UVCCameraHelperNew.OnMyDevConnectListener {
            override fun onAttachDev(device: UsbDevice?) {
                if (device == null) {
                    return
                }
                logInfo("device onAttach thread:${Thread.currentThread().name} name: ${device.productName}  id: ${device.productId}  ")
                mQrCodeUsbCamera.onAttach(device)
            }

            override fun onDettachDev(device: UsbDevice?) {
                if (device == null) {
                    return
                }
                logInfo("device onDettach thread:${Thread.currentThread().name} name: ${device.productName}  id: ${device.productId}  $device")
                // Only the device matching the configured type stops state checking and closes the
                // core; other detached devices are just logged.
                if (mQrCodeUsbCamera.isTargetUsbCamera(device)) {
                    mCameraStateCheck.closeCamera()
                    mQrCodeUsbCamera.closeCamera()
                }
            }

            override fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                if (device == null) {
                    return
                }
                sysPrint("CommonUsbCamera device onConnect thread:${Thread.currentThread().name} name: ${device.productName}  id: ${device.productId} $device  $device")

                if (mQrCodeUsbCamera.isTargetUsbCamera(device)) {
                    sysPrint("CommonUsbCamera device onConnect")
                    // isPreviewAfterOpen decides whether the core previews right after connecting,
                    // and the checker starts timing the open only then; otherwise startPreview
                    // starts it later.
                    mQrCodeUsbCamera.onConnect(ctrlBlock!!, mOpenCameraParams.isPreviewAfterOpen)
                    if (mOpenCameraParams.isPreviewAfterOpen) {
                        mCameraStateCheck.openCamera()
                    }
                }
            }

            /**
             * Only logs; closing is handled in onDettachDev.
             */
            override fun onDisConnectDev(device: UsbDevice?) {
                device?.apply {
                    logInfo("device onDisconnect thread:${Thread.currentThread().name} name: ${productName}  id: ${productId} $this  $device  ")
                }
            }

        }
    }

    /**
     * The frame listener set here reads mCameraStateCheck and mCaptureHelper, which are assigned
     * later in this block, so it relies on frames arriving only after init completes.
     */
    init {
        mUVCView.initCameraViewInterface()
        isFirstPreview = true
        mUVCCameraHelper = UVCCameraHelperNew.getInstance().apply {
            setDefaultPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
            initUSBMonitor(mActivity, (mUVCView.cameraViewInterface as CameraViewInterface), getDevConnectListener())
            setOnPreviewFrameListener { nv21Yuv ->
                val data = nv21Yuv.clone()
                mCameraStateCheck.onPreview()
                mCameraCallback.onCameraPreview(data)
                if (isFirstPreview) {
                    isFirstPreview = false
                    mCameraCallback.onCameraOpenSuccess()
                }
                // A copy is handed over only while the capture helper's isCapture flag is set.
                if (mCaptureHelper.isCapture.get()) {
                    mCaptureHelper.capture(data)
                }
            }
        }
        // The core gets the same view and helper, so open, preview and close all act on one
        // preview surface.
        mQrCodeUsbCamera = UsbCameraCore(mOpenCameraParams.cameraType, (mUVCView.cameraViewInterface as CameraViewInterface), mUVCCameraHelper)
        mCaptureHelper = CameraCaptureHelper()
        // Reopen count and timeouts come from mOpenCameraParams; onReopenCamera loops back into
        // reopenCamera below.
        mCameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback {
            override fun onReopenCamera() {
                reopenCamera()
            }

            override fun onCameraError() {
                mCameraCallback.onCameraError()
            }

            override fun getCameraType(): CameraType {
                return mOpenCameraParams.cameraType
            }
        })
            .setCameraMaxReopenCount(mOpenCameraParams.cameraMaxReopenCount)
            .setCameraPreviewCallbackTimeout(mOpenCameraParams.cameraPreviewCallbackTimeout)
            .setOpenCameraTimeout(mOpenCameraParams.openCameraTimeout)
            .build()
    }

    override fun onCreate(owner: LifecycleOwner) {
        mQrCodeUsbCamera.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Reset before the core starts, so checker state from an earlier start/stop cycle does not
        // carry over.
        mCameraStateCheck.reset()
        mQrCodeUsbCamera.onStart(owner)

    }

    override fun onStop(owner: LifecycleOwner) {
        mQrCodeUsbCamera.onStop(owner)
        // The checker is closed here, in releaseCamera, in stopPreview and on detach, so it is off
        // whenever the camera is stopped on purpose.
        mCameraStateCheck.closeCamera()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        mQrCodeUsbCamera.onDestroy(owner)
    }

    /**
     * Returns data that the frame listener passes to mCaptureHelper while isCapture is set;
     * timeout is passed through unchanged.
     */
    override fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    override fun releaseCamera() {
        mCameraStateCheck.closeCamera()
        mQrCodeUsbCamera.releaseCamera()
    }

    /**
     * Returns false only when no QR-code camera is found and isIntervalTimePeriod still holds for
     * the last restart; e.g. restart at t=0 and a call at t=400 gives false. Otherwise the time is
     * recorded, USB is restarted on a background thread and true is returned without waiting.
     */
    private fun checkUsbCameraState(): Boolean {
        readUsbDevice()
        if (!CameraSizeHelper.getInstance().existQRCodeUsbCamera()) {
            if (isIntervalTimePeriod(mReopenUsbTime, 1_000)) {
                return false
            }
            mReopenUsbTime = System.currentTimeMillis()
            thread {
                reopenUsb(false) // 重启USB
            }
        }
        return true
    }

    /**
     * 重新打开摄像头
     */
    override fun reopenCamera() {
        if (!checkUsbCameraState()) {
            return
        }
        // The reopen runs off the caller's thread; isFirstPreview is set again so the next frame
        // reports open success.
        thread {
            isFirstPreview = true
            mQrCodeUsbCamera.reopenCamera()
        }
    }

    override fun enableCamera(isEnable: Boolean) {
        mQrCodeUsbCamera.enableCamera(isEnable)
    }

    /**
     * 开启摄像头预览
     */
    override fun startPreview() {
        // The core starts preview before the checker starts timing.
        mQrCodeUsbCamera.startPreview()
        mCameraStateCheck.startPreview()
    }

    /**
     * 结束摄像头预览
     */
    override fun stopPreview() {
        // The reverse order of startPreview: the checker is closed before the core stops, so the
        // missing frames are not treated as a failure.
        mCameraStateCheck.closeCamera()
        mQrCodeUsbCamera.stopPreview()
    }

    /**
     * Matching below is exact, case-sensitive equality on the product name, so a null name never
     * matches.
     */
    companion object {
        const val USB_GATE_VL_CAMERA = "RLZG Camera"
        const val USB_GATE_CAMERA_2 = "RLZG Camera 2"
        const val USB_GATE_CAMERA_3 = "RLZG Camera 3"
        private const val USB_QR_CODE_CAMERA_NAME_1 = "RLSM Camera 1"
        private const val USB_QR_CODE_CAMERA_NAME = "RLSM Camera"
        const val USB_QR_CODE_SENSE_CAMERA_NAME = "RLSM Camera 2"
        const val USB_QR_CODE_CAMERA_3 = "RLSM Camera 3"
        /**
         * Accepts either of two product names.
         */
        fun isScanQRCodeUsbCamera(usbProductName: String?): Boolean {
            return usbProductName == USB_QR_CODE_CAMERA_NAME || usbProductName == USB_QR_CODE_CAMERA_NAME_1
        }

        fun isScanQRCodeUsbSenseCamera(usbProductName: String?): Boolean {
            return usbProductName == USB_QR_CODE_SENSE_CAMERA_NAME
        }

        fun isScanQRCodeUsbCamera3(usbProductName: String?): Boolean {
            return usbProductName == USB_QR_CODE_CAMERA_3
        }

        fun isUsbGateVLCamera(usbProductName: String?): Boolean {
            return usbProductName == USB_GATE_VL_CAMERA
        }

        fun isUsbGateVLCamera2(usbProductName: String?): Boolean {
            return usbProductName == USB_GATE_CAMERA_2
        }

        fun isUsbGateVLCamera3(usbProductName: String?): Boolean {
            return usbProductName == USB_GATE_CAMERA_3
        }
    }
}
