/*
 * Connects one USB camera to a preview area on screen and to the lifecycle of its owner. onCreate
 * registers a USBMonitor and adds a TextureView. When the view's surface becomes available, the
 * code finds the first device that matches the camera type and USB data in the open parameters and
 * asks for permission to use it. A device that gets permission reaches onConnect, which passes the
 * control block and the current surface to UsbCameraCoreTwo. Stop and resume close the camera and
 * then rebuild the view. A reopen request from the core closes the camera and tries again on a
 * background thread after five seconds.
 */
package com.zenretra.facesdk.camera.usbcamera.two

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.jiangdg.libusbcamera.R
import com.serenegiant.usb.DeviceFilter
import com.serenegiant.usb.USBMonitor
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.IUsbCamera
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.usbcamera.ESUsbCameraUtils
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.concurrent.thread

class CommonUsbCameraTwo(
    mPreviewContainer: ViewGroup,
    cameraCallback: ICameraCallback,
    mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getIROpenParams()
) : IUsbCamera {

    /**
     * Owns the UVCCamera. The lambda given to it in init sends its reopen requests to
     * reopenCamera.
     */
    private val mUsbCameraCore: UsbCameraCoreTwo
    /**
     * Checked when the surface becomes available, in requestUsbCameraPermission and in onConnect.
     * Setting it to false blocks new opens but does not close a camera that is already open.
     */
    private var isEnableCamera = false
    private val mUSBMonitor: USBMonitor // usb通用类
    private val mPreviewContainer: ViewGroup  // 相机预览用的view容器
    private var mTextureView: TextureView? = null // 实际预览用的区域
    private var isOpenCamera: Boolean = false // 是否打开相机
    private val mSurfaceTextureListener: TextureView.SurfaceTextureListener
    private val mOpenCameraParams: OpenCameraParams // 打开预览所需参数


    private var mReopenCameraThread: Thread? = null // 打开相机保底线程
    private var isReopenCamera: Boolean = false // 是否正在重新打开相机
    /**
     * Set by every onStop and cleared by the next onResume. Because it starts as false, the first
     * onResume after onCreate does not add a second view.
     */
    private var isRestart: Boolean = false

    override fun onCreate(owner: LifecycleOwner) {
        // Registering first means the attach, connect and detach callbacks can arrive before the
        // new view's surface is ready.
        mUSBMonitor.register()
        addTextureView()

    }

    override fun onResume(owner: LifecycleOwner) {
        // Preview restarts only after a stop, and only in preview-after-open mode, which is the
        // same mode in which onStop released the camera.
        if (isRestart && mOpenCameraParams.isPreviewAfterOpen()) {
            isRestart = false
            startPreview()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        isRestart = true
        if (mOpenCameraParams.isPreviewAfterOpen()) {
            releaseCamera()
        }
    }

    override fun getCaptureData(timeout: Long): ByteArray? {
        return mUsbCameraCore.getCaptureData(timeout)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // The camera is closed before the monitor is unregistered and destroyed, so the control
        // block it was opened with stays valid during the close.
        mUsbCameraCore.closeCamera()
        mUSBMonitor.unregister()
        mUSBMonitor.destroy()
    }

    override fun enableCamera(isEnable: Boolean) {
        isEnableCamera = isEnable

    }

    override fun stopPreview() {
        mUsbCameraCore.stopPreview()
    }

    /**
     * Adds a new TextureView instead of calling the core's startPreview. The new surface leads to
     * a permission request and then onConnect, which restarts preview on that surface.
     */
    override fun startPreview() {
        addTextureView()
    }

    override fun releaseCamera() {
        // Returns at once, because the core destroys the camera on a worker thread.
        mUsbCameraCore.closeCamera()
    }

    init {
        this.mPreviewContainer = mPreviewContainer
        this.mOpenCameraParams = mOpenCameraParams
        isEnableCamera = true
        mUsbCameraCore = UsbCameraCoreTwo(cameraCallback, this.mOpenCameraParams) {
            reopenCamera()
        }

        mSurfaceTextureListener =  object  : TextureView.SurfaceTextureListener {

            // Runs for each new TextureView that addTextureView adds. If no device matches,
            // getTargetCamera returns null and the request does nothing.
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {


                logInfo("ttt ---- onSurfaceTextureAvailable")
                if (isEnableCamera) {
                    requestUsbCameraPermission(getTargetCamera())
                }


            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                logInfo("ttt ---- onSurfaceTextureSizeChanged")
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                logInfo("ttt ---- onSurfaceTextureDestroyed")

                // The surface is released here and false is returned, so the TextureView does not
                // release it a second time.
                surface.release()

                return false

            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }


        }



        // Each device callback first ignores a null device and any device that does not match
        // isTargetUsbCamera, so other USB hardware never affects the camera.
        mUSBMonitor = USBMonitor(
            (globalApplication() as Context),
            object : USBMonitor.OnDeviceConnectListener {

                override fun onAttach(device: UsbDevice?) {
                    if (device == null)
                        return

                    logInfo(
                        "device onAttach thread:" + Thread.currentThread().name + " name: " + device.productName + "  id: " + device.productId + " " +
                                " "
                    )

                    if (!isTargetUsbCamera(device)) {
                        return
                    }

                    // Asks for permission only once the surface exists. If the device is attached
                    // earlier, onSurfaceTextureAvailable asks later.
                    mTextureView?.let {
                        if (it.isAvailable) {
                            requestUsbCameraPermission(device)
                        }
                    }
                }

                override fun onDetach(device: UsbDevice?) {
                    if (device == null)
                        return
                    logInfo(
                        "device onDettach thread:" + Thread.currentThread().name + " name: " + device.productName + "  id: " + device.productId + " " +
                                " " + device
                    )

                    if (!isTargetUsbCamera(device)) {
                        return
                    }
                    mUsbCameraCore.closeCamera()
                }

                override fun onConnect(
                    device: UsbDevice?,
                    ctrlBlock: USBMonitor.UsbControlBlock?,
                    createNew: Boolean
                ) {
                    if (device == null)
                        return
                    sysPrint("CommonUsbCameraTwo device onConnect thread:" + Thread.currentThread().name + " name: " + device.productName + "  id: " + device.productId +
                            " " + device + "  " + device)


                    if (!isTargetUsbCamera(device)) {
                        return

                    }
                    if (!isEnableCamera)
                        return
                    if (ctrlBlock == null)
                        return

                    // The surface can be null if no view has one yet; the core then opens the
                    // camera without starting preview.
                    mUsbCameraCore.openCamera(ctrlBlock, mTextureView?.surfaceTexture)

                }

                override fun onDisconnect(
                    device: UsbDevice?,
                    ctrlBlock: USBMonitor.UsbControlBlock?
                ) {
                    if (device == null)
                        return
                    logInfo(
                        "device onDisconnect thread:" + Thread.currentThread().name + " name: " + device.productName + "  id: " + device.productId +
                                " " + device + "  " + device + "  "
                    )

                    if (!isTargetUsbCamera(device)) {
                        return
                    }

                    mUsbCameraCore.closeCamera()
                }

                override fun onCancel(device: UsbDevice?) {
                    if (device == null)
                        return
                    logInfo(
                        "device onCancel thread:" + Thread.currentThread().name + " name: " + device.productName + "  id: " + device.productId +
                                " " + device + "  " + device + "  "
                    )
                }
            }
        )
    }

    /**
     * Returns the first device that passes both the XML device filter and isTargetUsbCamera. It
     * returns null when the list is null or empty or when no device matches.
     */
    private fun getTargetCamera(): UsbDevice? {

        sysPrint("CommonUsbCameraTwo usb getTarget")
        // In debug configuration only, the connected devices are dumped before the search.
        if (FaceSdkApplication.instance().getConfig().isDebug) {
            mUSBMonitor.dumpDevices()
        }


        val filter =
            DeviceFilter.getDeviceFilters(
                (globalApplication() as Context),
                R.xml.usb_camera_device_filter
            )
        val deviceList = mUSBMonitor.getDeviceList(filter)
        sysPrint("CommonUsbCameraTwo usb forEach -----------  " + deviceList?.size)

        deviceList?.forEach {
            if (isTargetUsbCamera(it)) {

                return it

            }

        }
        return null
    }

    private fun requestUsbCameraPermission(usbDevice: UsbDevice?) {
        if (usbDevice == null)
            return
        // This check also stops the delayed retry thread from reopening the camera while it is
        // disabled.
        if (!isEnableCamera) {
            return
        }
        sysPrint("CommonUsbCameraTwo usb request")

        // A granted device arrives in onConnect with its control block; that is where the camera
        // is actually opened.
        mUSBMonitor.requestPermission(usbDevice)

        sysPrint("CommonUsbCameraTwo usb request end")

    }

    /**
     * 重新打开相机
     */
    override fun reopenCamera() {
        // The camera is closed first so that the next onConnect starts from a closed state. Any
        // exception is logged and not thrown to the caller.
        try {
            isReopenCamera = true
            mUsbCameraCore.closeCamera()
            startReopenCameraThread()
        } catch (e: Exception) {

            logError("usb 重新打开相机超时：" + Log.getStackTraceString(e))
        }


    }

    /**
     * 开启重新打开相机保底线程，5秒
     */
    private fun startReopenCameraThread() {
        // An interrupt during the five-second sleep ends the thread without asking for permission
        // again.
        mReopenCameraThread = thread {
            try {
                Thread.sleep(5000)
            } catch (ex: InterruptedException) {
                return@thread
            }

            isReopenCamera = false

            // Looks the device up again after the wait, so a camera that was unplugged and plugged
            // back in is found under its new UsbDevice.
            requestUsbCameraPermission(getTargetCamera())

        }
    }


    /**
     * Matching uses the camera type and USB camera data from the open parameters, so every
     * callback applies the same rule.
     */
    private fun isTargetUsbCamera(usbDevice: UsbDevice): Boolean {

        val cameraType = mOpenCameraParams.getCameraType()
        val cameraData = mOpenCameraParams.getUsbCameraData()

        return ESUsbCameraUtils.isTargetUsbCamera(usbDevice, cameraType, cameraData)

    }


    /**
     * 添加预览区域
     */
    private fun addTextureView(): TextureView {

        // Removes the old view first, so the container never holds more than one preview. All
        // views share the same listener.
        if (mTextureView != null)
            mPreviewContainer.removeView(mTextureView)
        val textureView = TextureView(mPreviewContainer.context)
        mTextureView = textureView
        textureView.surfaceTextureListener = mSurfaceTextureListener

        // -1 is MATCH_PARENT for both width and height, so the preview fills the container.
        mPreviewContainer.addView(textureView, ViewGroup.LayoutParams(-1,-1))
        return textureView
    }

}
