/*
 * Ties a UVC USB camera to a page's lifecycle and to its camera view's surface, driving a helper
 * object through the steps of permission, open, preview and close. onCreate installs the helper
 * callback, registers USB monitoring and hooks the view. Once a surface exists, or a matching
 * device is attached while it does, permission is requested for the device that matches the
 * configured camera type. onConnect, given the granted control block, opens the camera, and the
 * helper's onOpen callback then starts preview if asked. reopenCamera closes the camera and asks
 * for permission again, either from onClose or after a 5-second wait on a background thread,
 * whichever comes first.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.hardware.usb.UsbDevice
import android.util.Log
import android.view.Surface
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.usbcamera.UVCCameraHelperNew
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.common.AbstractUVCCameraHandler
import com.serenegiant.usb.widget.CameraViewInterface
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.CameraType.CAMERA_TYPE_GATE_VL
import com.zenretra.facesdk.camera.bean.CameraType.CAMERA_TYPE_USB_QR_CODE
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.concurrent.thread

/**
 * usb 外接相机 核心处理
 * 生命周期 管理
 *  只在 page 中使用，不能乱使用，否则会出现很多异常
 *
 */
class UsbCameraCore(
    private val mUsbCameraType: CameraType,
    private val mUVCCameraView: CameraViewInterface,
    private val mUVCCameraHelper: UVCCameraHelperNew
) : DefaultLifecycleObserver, CameraViewInterface.Callback {

    /**
     * False until the first onStop, so onStart can tell a return to the page from the first start;
     * on the first start, preview is left to onOpen.
     */
    private var isRestart: Boolean

    /**
     * 是否可用 相机
     */
    private var isEnableCamera: Boolean
    /**
     * Written only by helper callbacks (true on onStartPreview, false on onStopPreview or
     * onError), so it mirrors what the helper reported, not what was requested.
     */
    private var isPreview: Boolean
    /**
     * Set by the last onConnect that actually opened the camera; onOpen, onStart and onStop read
     * it to decide whether preview follows the camera being open.
     */
    private var isPreviewAfterOpen: Boolean
    /**
     * True from reopenCamera until either onClose or the end of the 5-second wait; onClose uses it
     * to tell a requested reopen from an ordinary close.
     */
    private var isReopenCamera: Boolean
    /**
     * Kept so onClose can interrupt the waiting thread; an interrupted thread returns without
     * requesting permission.
     */
    private var mReopenCameraThread: Thread?
    private var mLastOpenCameraTime: Long

    init {
        isEnableCamera = true
        isPreviewAfterOpen = false
        isReopenCamera = false
        isRestart = false
        isPreview = false
        mReopenCameraThread = null
        mLastOpenCameraTime = 0L
    }

    /**
     * The helper callback is installed before USB registration, and the view callback, whose
     * onSurfaceCreated requests permission, is attached last.
     */
    override fun onCreate(owner: LifecycleOwner) {
        mUVCCameraHelper.setCameraCallback(cameraCallback)
        mUVCCameraHelper.registerUSB()
        mUVCCameraView.setCallback(this)
    }

    /**
     * After a stop, preview restarts only if the camera was opened with preview requested;
     * startPreview itself does nothing when the camera is not open.
     */
    override fun onStart(owner: LifecycleOwner) {
        mUVCCameraView.onResume()
        if (isRestart && isPreviewAfterOpen) {
            startPreview()
        }
    }

    /**
     * Clears the last-open timestamp used by the interval check in onConnect.
     */
    override fun onStop(owner: LifecycleOwner) {
        isRestart = true
        mLastOpenCameraTime = 0L
        if (isPreviewAfterOpen) {
            stopPreview()
        }
        mUVCCameraView.onPause();
    }

    /**
     * Detaches the view callback first, so a later surface event cannot reach onSurfaceCreated,
     * then releases the helper.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        mUVCCameraView.setCallback(null)
        mUVCCameraHelper.release()
    }

    /**
     * Surfaces from other views are ignored, as is everything while disabled; the device is looked
     * up fresh from the helper's list, and a null result makes the request a no-op.
     */
    override fun onSurfaceCreated(view: CameraViewInterface?, surface: Surface?) {
        if (view == mUVCCameraView && isEnableCamera) {
            sysPrint("UsbCameraCore onSurfaceCreated")
            requestUsbCameraPermission(getTargetCamera());
        }
    }

    override fun onSurfaceChanged(view: CameraViewInterface?, surface: Surface?, width: Int, height: Int) {
    }

    override fun onSurfaceDestroy(view: CameraViewInterface?, surface: Surface?) {
    }

    /**
     * 相机 - 插入
     */
    fun onAttach(device: UsbDevice?) {
        // Devices whose product name does not match the configured camera type are ignored.
        if (!isTargetUsbCamera(device)) {
            return
        }
        // 可用的 情况下，获取权限，
        if (mUVCCameraView.hasSurface()) {
            // Without a surface nothing is requested here; onSurfaceCreated later finds the device
            // through getTargetCamera.
            requestUsbCameraPermission(device)
        }
    }

    /**
     *  获取usb权限成功，连接相机
     */
    fun onConnect(ctrlBlock: USBMonitor.UsbControlBlock, isPreviewAfterOpen: Boolean = true) {
        logInfo("连接相机 ------- " + mUVCCameraHelper.isCameraOpened() + "  " + isEnableCamera)
        // If the camera is already open the call does nothing, and isPreviewAfterOpen keeps its
        // old value.
        if (!mUVCCameraHelper.isCameraOpened()) {
            // 可用的情况下
            if (isEnableCamera) {
                // 1000ms 内，不重复打开相机
                logInfo("连接相机 ------- " + isIntervalTimePeriod(mLastOpenCameraTime, OPEN_CAMERA_INTERVAL))
                // When isIntervalTimePeriod returns true for the last open time and
                // OPEN_CAMERA_INTERVAL (1000 ms), the call returns without opening and leaves
                // isPreviewAfterOpen unchanged.
                if (isIntervalTimePeriod(mLastOpenCameraTime, OPEN_CAMERA_INTERVAL)) {
                    return
                }
                // 开启相机
                mUVCCameraHelper.openCamera(ctrlBlock)
                // Read by the interval check on the next connect; onStop resets it to 0.
                mLastOpenCameraTime = System.currentTimeMillis()
                // 设置 开启相机，再开启预览
                this.isPreviewAfterOpen = isPreviewAfterOpen
            }
        }
    }

    /**
     * 相机 - 断开
     */
    fun onDisconnect(device: UsbDevice?) {
        // A null device closes whatever camera is open; otherwise the camera is closed only when
        // the helper's current device equals the detached one.
        if (device == null || mUVCCameraHelper.equalDevice(device)) {
            closeCamera()
        }
    }

    /**
     * 关闭相机
     */
    fun closeCamera() {
        // The close runs on a new thread so the caller does not wait, and exceptions are logged,
        // not thrown; reopenCamera instead closes on the caller's thread.
        thread {
            try {
                mUVCCameraHelper.closeCamera()
            } catch (e: Exception) {
                logError("disconnectCamera 异常：${Log.getStackTraceString(e)}")
            }
        }
    }

    /**
     * 相机是否可用
     */
    fun enableCamera(isEnable: Boolean) {
        // Disabling does not close an open camera; it only stops later permission requests and
        // opens in onConnect.
        isEnableCamera = isEnable
    }

    /**
     * 判断 是否 是指定的 usb 相机
     */
    fun isTargetUsbCamera(device: UsbDevice?): Boolean {
        device ?: return false
        // Matching is by USB product name: the QR-code type accepts any of three name checks, the
        // gate type one, and any other type matches nothing, the same rule getTargetCamera
        // applies.
        return when (mUsbCameraType) {
            CAMERA_TYPE_USB_QR_CODE -> {
                CommonUsbCamera.isScanQRCodeUsbCamera(device.productName) || CommonUsbCamera.isScanQRCodeUsbSenseCamera(device.productName) || CommonUsbCamera.isScanQRCodeUsbCamera3(device.productName)
            }
            CAMERA_TYPE_GATE_VL -> {
                CommonUsbCamera.isUsbGateVLCamera(device.productName)
            }
            else -> false
        }
    }

    /**
     * 关闭预览
     */
    fun stopPreview() {
        // A stop is sent only when the helper has reported a running preview and the camera is
        // open.
        if (isPreview && mUVCCameraHelper.isCameraOpened()) {
            mUVCCameraHelper.stopPreview()
        }
    }

    /**
     * 开启预览
     */
    fun startPreview() {
        // Skipped when the helper already reported a running preview or the camera is not open.
        if (!isPreview && mUVCCameraHelper.isCameraOpened()) {
            mUVCCameraHelper.startPreview(mUVCCameraView)
        }
    }

    /**
     * 释放相机
     */
    fun releaseCamera() {
        // Same release as onDestroy, but the view is paused first.
        mUVCCameraView.onPause()
        mUVCCameraView.setCallback(null)
        mUVCCameraHelper.release()
    }

    /**
     * 相机 事件回调
     */
    private val cameraCallback: AbstractUVCCameraHandler.CameraCallback
        get() = object : AbstractUVCCameraHandler.CameraCallback {
            // Preview starts here only when the onConnect that opened the camera asked for it.
            override fun onOpen() {
                logInfo("USBCameraCore 相机打开")
                if (isPreviewAfterOpen) {
                    startPreview()
                }
            }

            override fun onClose() {
                logInfo("USBCameraCore 相机关闭")
                // Only a close that follows reopenCamera triggers a new permission request; the
                // flag is cleared first so later ordinary closes do not.
                if (isReopenCamera) {
                    isReopenCamera = false
                    // The interrupted thread returns from its sleep without making its own
                    // request.
                    mReopenCameraThread?.interrupt()
                    mReopenCameraThread = null
                    requestUsbCameraPermission(getTargetCamera())
                }
            }

            override fun onStartPreview() {
                logInfo("USBCameraCore 开始预览")
                isPreview = true
            }

            override fun onStopPreview() {
                logInfo("USBCameraCore 结束预览")
                isPreview = false
            }

            override fun onStartRecording() {
            }

            override fun onStopRecording() {
            }

            override fun onError(e: java.lang.Exception?) {
                logInfo("usb 相机异常 ---- ${Log.getStackTraceString(e)}")
                e?.printStackTrace()
                // Cleared so a later startPreview is not skipped because of a preview the helper
                // no longer runs.
                isPreview = false
            }

        }

    /**
     * 获取相机
     */
    private fun getTargetCamera(): UsbDevice? {
        sysPrint("UsbCameraCore usb getTarget")
        // Devices are dumped only when the app config has debug on.
        if (FaceSdkApplication.instance().config.isDebug) mUVCCameraHelper.dumpDevices()
        sysPrint("UsbCameraCore usb forEach -----------  " + mUVCCameraHelper.usbDeviceList?.size)
        // Returns the first device in the helper's list that matches the configured type, so list
        // order decides when several match.
        mUVCCameraHelper.usbDeviceList?.forEach {
            when (mUsbCameraType) {
                CAMERA_TYPE_USB_QR_CODE -> {
                    if (CommonUsbCamera.isScanQRCodeUsbCamera(it.productName) || CommonUsbCamera.isScanQRCodeUsbSenseCamera(it.productName) || CommonUsbCamera.isScanQRCodeUsbCamera3(it.productName)) {
                        return it
                    }
                }

                CAMERA_TYPE_GATE_VL -> {
                    if (CommonUsbCamera.isUsbGateVLCamera(it.productName)) {
                        return it
                    }
                }

                else -> {

                }
            }

        }
        // Null when the list is null or empty, when nothing matches, or when the type is neither
        // supported type.
        return null
    }

    /**
     * 获取相机权限
     * USB需要用户授权
     */
    private fun requestUsbCameraPermission(device: UsbDevice?) {
        // A null device or a disabled camera means no request is made.
        device ?: return
        if (isEnableCamera) {
            sysPrint("UsbCameraCore usb request")
            mUVCCameraHelper.requestPermission(device)
            sysPrint("UsbCameraCore usb request end")
        }
    }

    /**
     * 启动线程 启动重新打开相机
     */
    private fun startReopenCameraThread() {
        // Sleeps 5000 ms; if onClose interrupts it first it exits, otherwise it clears the reopen
        // flag so a late onClose will not request again, then requests permission for the current
        // target device.
        mReopenCameraThread = thread {
            try {
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                return@thread
            }
            this.isReopenCamera = false
            this.requestUsbCameraPermission(getTargetCamera())
        }
    }

    /**
     * 重新打开 相机
     */
    fun reopenCamera() {
        // The flag is set before the close so that the onClose it produces sees it; if closeCamera
        // throws, the delayed thread is not started.
        try {
            isReopenCamera = true
            mUVCCameraHelper.closeCamera()
            startReopenCameraThread()
        } catch (e: Exception) {
            logError("usb 重新打开相机超时：${Log.getStackTraceString(e)}")
        }
    }

    /**
     * 常量类
     */
    companion object {
        /**
         * openCamera 间隔
         */
        private const val OPEN_CAMERA_INTERVAL = 1000L
    }


}
