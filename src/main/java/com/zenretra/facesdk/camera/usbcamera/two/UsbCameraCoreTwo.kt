/*
 * Drives one UVCCamera: it opens the camera from a USB control block, sets the preview size and
 * frame callback, and closes the camera on a worker thread. openCamera ignores calls that come too
 * soon after the last open attempt. If the camera is already open and a surface is given, it only
 * restarts preview on that surface. Every frame is copied into a new byte array, sent to the
 * camera callback, and passed to CameraCaptureHelper while a capture is pending. CameraStateCheck
 * is reset on each open and told of each close. Its reopen callback goes back to the owner through
 * the constructor lambda.
 */
package com.zenretra.facesdk.camera.usbcamera.two

import android.graphics.SurfaceTexture
import android.util.Log
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.zenretra.facesdk.camera.CameraStateCheck
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.concurrent.thread

class UsbCameraCoreTwo(mCameraCallback: ICameraCallback, mOpenCameraParams: OpenCameraParams, mReopenCameraCallback: () -> Unit) {

    private var isOpenCamera = false// 是否打开相机
    private var mUVCCamera: UVCCamera? = null
    private var isPreview: Boolean = false
    private var mOpenCameraParams: OpenCameraParams // 打开预览所需参数
    private var mCaptureHelper: CameraCaptureHelper
    private val iFrameCallback: IFrameCallback

    private val mCameraCallback: ICameraCallback//相机回调
    /**
     * Set to true in init and again at every startPreview, so the first frame after each preview
     * start reports onCameraOpenSuccess once.
     */
    private var isFirstPreview: Boolean = false
    private val mReopenCameraCallback: () -> Unit // 重新打开相机回调
    private val mCameraStateCheck: CameraStateCheck


    init {
        this.mCameraCallback = mCameraCallback
        this.mOpenCameraParams = mOpenCameraParams
        this.mReopenCameraCallback = mReopenCameraCallback
        mCaptureHelper = CameraCaptureHelper()
        isFirstPreview = true

        iFrameCallback = IFrameCallback { frame ->
            // 首次打开相机回调
            if (isFirstPreview) {
                isFirstPreview = false
                mCameraCallback.onCameraOpenSuccess()

            }
            // The array size is the buffer's capacity, and a new array is made for every frame.
            val bytes = ByteArray(frame.capacity())
            frame.get(bytes, 0, bytes.size)

            // 预览回调
            mCameraCallback.onCameraPreview(bytes)
            // A capture only takes a frame while the helper's flag is set. The preview callback
            // gets every frame either way.
            if (mCaptureHelper.isCapture().get()) {
                mCaptureHelper.capture(bytes)
            }

        }

        // Limits and timeouts come from the open parameters. When the checker asks for a reopen,
        // the request goes to the lambda given by the owner.
        mCameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback {
            override fun onReopenCamera() {
                this@UsbCameraCoreTwo.mReopenCameraCallback.invoke()
            }

            override fun onCameraError() {
                mCameraCallback.onCameraError()
            }

            override fun getCameraType(): CameraType {
                return mOpenCameraParams.getCameraType()
            }

        }).setCameraMaxReopenCount_2(mOpenCameraParams.getCameraMaxReopenCount())
            .setCameraPreviewCallbackTimeout_2(mOpenCameraParams.getCameraPreviewCallbackTimeout())
            .setOpenCameraTimeout_2(mOpenCameraParams.getOpenCameraTimeout())
            .build()
    }

    /**
     * Updated only after a full open attempt, whether it succeeds or fails. The branch that only
     * restarts preview returns first and leaves it unchanged.
     */
    private var mLastOpenCameraTime = 0L

    /**
     * 打开相机
     */
    @Synchronized
    fun openCamera(ctrlBlock: USBMonitor.UsbControlBlock, surface: SurfaceTexture?) {

        logInfo("连接相机 ------- " + isIntervalTimePeriod(mLastOpenCameraTime, OPEN_CAMERA_INTERVAL))
        // 1秒内不能重复打开相机
        if (isIntervalTimePeriod(mLastOpenCameraTime, OPEN_CAMERA_INTERVAL)) {
            return
        }
        // 重置状态
        mCameraStateCheck.reset()

        // 相机已经打开，不用重复打开
        if (isOpenCamera && mOpenCameraParams.isPreviewAfterOpen() && surface != null) {
            try {
                startPreview(surface)
            } catch (e: Exception) {
                e.printStackTrace()
                sysPrint(e)

            }
            return
        }

        // 开始执行打开相机操作
        if (isOpenCamera) closeCamera()
        mUVCCamera = UVCCamera()

        try {

            // If open throws, isOpenCamera stays false and the catch clears the half-created
            // instance.
            mUVCCamera?.open(ctrlBlock)
            isOpenCamera = true

            // Without a surface the camera stays open but shows nothing. A later call that has a
            // surface takes the branch above.
            if (mOpenCameraParams.isPreviewAfterOpen() && surface != null) {
                startPreview(surface)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The close is asynchronous, so the camera may still be open when this method
            // returns.
            closeCamera()
        }
        mLastOpenCameraTime = System.currentTimeMillis()
    }


    /**
     * The real work runs on a new thread, so this returns before the camera is destroyed.
     * isOpenCamera clears at once, before the camera is destroyed.
     */
    @Synchronized
    fun closeCamera() {
        // The instance is taken out under the lock, so a new openCamera can create another while
        // this one is destroyed on the worker thread.
        val camera = mUVCCamera
        mUVCCamera = null
        isOpenCamera = false
        isPreview = false

        // 在子线程中关闭相机

        thread {
            // 重置状态
            mCameraStateCheck.closeCamera()

            try {

                camera?.stopPreview()
                camera?.destroy()
            } catch (e: Exception) {
                logError("disconnectCamera 异常：" + Log.getStackTraceString(e))

            }
        }
    }


    @Synchronized
    fun startPreview(surface: SurfaceTexture) {
        if (mUVCCamera == null)
            return
        mUVCCamera?.setPreviewTexture(surface)

        setCameraPreviewSize(mOpenCameraParams.getWidth(), mOpenCameraParams.getHeight())

        mUVCCamera?.setFrameCallback(iFrameCallback, 4)
        mUVCCamera?.startPreview()
        mUVCCamera?.setPowerlineFrequency(1)
        mUVCCamera?.updateCameraParams()

        isPreview = true

        isFirstPreview = true


    }


    @Synchronized
    fun stopPreview() {

        if (mUVCCamera != null)
            mUVCCamera?.stopPreview()


        isPreview = false
        logInfo("stopPreview ---- ")

    }

    /**
     * Returns what the capture helper gives back; the frame callback feeds it while a capture is
     * pending.
     */
    fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)

    }

    companion object {

        private const val DEFAULT_PREVIEW_MIN_FPS = 1
        private const val DEFAULT_PREVIEW_MAX_FPS = 31
        /**
         * Time in milliseconds used by the repeated-open check in openCamera.
         */
        private const val OPEN_CAMERA_INTERVAL = 1000L

    }

    /**
     * Only an exact width and height match is used. For example, a request for 640x480 against a
     * list that holds 640x480 sets that size with 1 to 31 fps. If the list holds only 1280x720, it
     * returns false and changes nothing.
     */
    @Synchronized
    private fun setCameraPreviewSize(
        width: Int,
        height: Int,
        maxFps: Int = DEFAULT_PREVIEW_MAX_FPS,
        frameType: Int = 1,
        bandwidthFactor: Float = 0.5f

    ): Boolean {

        val camera = mUVCCamera
            ?: return false
        // Returns false when the camera is gone or reports no size list.
        val supportedSizeList = camera.supportedSizeList ?: return false

      logInfo("相机 supportedSize :  ${camera.supportedSize} ")

        // 过滤出来指定的宽高的 size
        val sizes = supportedSizeList.filter { it.width == width && it.height == height }

        val size = sizes.getOrNull(0)
        logInfo("setPreviewSize  最终设置size:  $size maxFps $maxFps frameType $frameType")
        return if (size != null) {

            camera.setPreviewSize(
                size.width,
                size.height,
                DEFAULT_PREVIEW_MIN_FPS,
                maxFps,
                frameType,
                bandwidthFactor
            )

            camera.updateCameraParams()
            true

        } else false


    }

}
