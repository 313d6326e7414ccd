/*
 * Drives one Camera2 device: it opens the camera chosen from the open parameters, streams YUV
 * frames through an ImageReader (and into a TextureView when one is given), converts each frame to
 * NV21 and hands it to the ICameraCallback. Lifecycle callbacks drive the work: onCreate wires the
 * texture listener, onResume or surface availability calls openCamera, and onStop cancels any
 * pending reopen and releases everything. Each open runs on a fresh HandlerThread, and onOpened
 * builds the capture session there, which then starts a repeating preview request. A
 * CameraStateCheck is told of each open, preview start, frame and close, and calls back for a
 * delayed reopen or, on isRK3568 outside debug and factory mode, a reboot. The flags isOpenCamera,
 * isFirstPreviewCallback and isCameraErrorReboot gate re-entry, the first-frame success callback
 * and release.
 */
package com.zenretra.facesdk.camera.camera2

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.lifecycle.LifecycleOwner

import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.CameraStateCheck
import com.zenretra.facesdk.camera.CameraTransformHelper
import com.zenretra.facesdk.camera.ICamera
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.helper.CameraFpsHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.camera.utils.CameraDataUtils
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.utils.ESCompatibilityUtils
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo

/**
 * openCameraParams supplies the camera type or explicit index, the stream width and height, the
 * fps log tag and the state-check limits; textureView is optional.
 */
class CommonCamera2(
    private var openCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams(),
    private val textureView: TextureView? = null,
    private val cameraCallback: ICameraCallback
) : ICamera{
    companion object{
        /**
         * Buffer count for the ImageReader; acquired images must be closed to free a slot, which
         * processImage does.
         */
        private const val MAX_IMAGES = 2
        private const val TAG = "CommonCamera2"

        /**
         * 是否兼容
         */
        fun isCompatibleCamera2(): Boolean {
            // Returns false for isRK3288 and isGTR366; for isRK3568 it depends on
            // getSystemVersionModifyDate reaching the fixed threshold; every other device returns
            // true.
            if (ESFaceUtils.isRK3288()) {
                return false
            }
            if (ESFaceUtils.isGTR366()) {
                return false
            }
            if (ESFaceUtils.isRK3568()) {
                return ESFaceUtils.getSystemVersionModifyDate() >= 20240101
            }
            return true
        }
    }

    /**
     * Computed on each read by calling getOpenCameraId, so it throws the same
     * IllegalStateException for a type other than VL or IR when no explicit id is set.
     */
    private val logTag get() = "$TAG-${getOpenCameraId()}"

    /**
     * Builds an instance with no preview view, so frames reach the app only through the
     * ImageReader callback.
     */
    constructor(openCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams(),
                cameraCallback: ICameraCallback) : this(openCameraParams, null, cameraCallback)

    /**
     * 相机管理类
     */
    private val cameraManager by lazy {
        globalApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * Set in openCamera and read again by createCameraPreviewSession; it is lateinit, so reading
     * it before the first open throws.
     */
    private lateinit var cameraId: String //当前相机id
    private var cameraDevice: CameraDevice? = null // 当前相机设备
    private var cameraCaptureSession: CameraCaptureSession? = null // 当前相机会话
    private var imageReader: ImageReader? = null // 画面 reader
    private var cameraHandler: Handler? = null
    private var handlerThread: HandlerThread? = null
    private var cameraOrientation: Int = 0
    /**
     * Set by openCamera to block a second open; cleared by releaseCamera, onDisconnected and
     * onError.
     */
    private var isOpenCamera: Boolean = false
    // 是否是卡死对应的重启
    private var isCameraErrorReboot = false

    /**
     * 相机帧数
     */
    private val fpsHelper by lazy {
        // Lazy, and the frame listener touches it only when fpsLogTag is set.
        CameraFpsHelper(openCameraParams.fpsLogTag ?: "${openCameraParams.cameraType}-${openCameraParams.openCameraId}")
    }
    private var mCaptureHelper = CameraCaptureHelper()

    // 是否是第一次预览回调
    private var isFirstPreviewCallback = true

    private var mSurfaceDimens: Size = Size(0, 0)

    // 延迟重新打开相机
    private val mReopenCamera = Runnable {
        // Posted by reopenCamera with a delay; when it fires, openCamera is handed to mainSafePost
        // rather than called directly.
        mainSafePost(this, SafeRunnable {
            openCamera()
        })
    }

    /**
     * 相机卡死策略类
     */
    private val mCameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback{
        // Called by the state check when it decides the camera is stuck. On isRK3568 outside debug
        // and factory mode (a null isFactoryMode counts as not factory) it sets
        // isCameraErrorReboot, which turns releaseCamera into a no-op, then reboots; otherwise it
        // releases and schedules a reopen.
        override fun onReopenCamera() {
            if (ESFaceUtils.isRK3568()) {
                val config: FaceSdkConfig = FaceSdkApplication.instance().config
                if (!config.isDebug && config.isFactoryMode != true) {
                    mainSafePost(this, SafeRunnable {
                        isCameraErrorReboot = true
                        ESFaceUtils.reboot("CameraStateCheck Camera abnormal restart CommonCamera")
                    })
                } else {
                    ESLogHelper.sysPrintln("Camera opens abnormally, does not restart in debugging mode, try reopening!!!!!!")
                    reopenCamera()
                }
            } else {
                reopenCamera()
            }
        }

        override fun onCameraError() {
            cameraCallback.onCameraError()
        }

        override fun getCameraType(): CameraType {
            return openCameraParams.cameraType
        }

    })
        .setCameraMaxReopenCount(openCameraParams.cameraMaxReopenCount)
        .setCameraPreviewCallbackTimeout(openCameraParams.cameraPreviewCallbackTimeout)
        .setOpenCameraTimeout(openCameraParams.openCameraTimeout)
        .build()

    /**
     * 相机状态回调
     */
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // An open that finishes after release, or on an older thread, is closed with its
            // thread.
            if (Looper.myLooper() != handlerThread?.looper) {
                camera.close()
                // The stale thread is one releaseCamera kept alive for a pending open; quitting
                // its looper ends that thread once the late device is closed.
                Looper.myLooper()?.quitSafely()
                return
            }
            // Stored before createCameraPreviewSession, which dereferences cameraDevice with !!;
            // startPreview reaches the state check before any frame's onPreview can.
            cameraDevice = camera
            mCameraStateCheck.startPreview()
            createCameraPreviewSession()
            logInfo("$logTag() 相机打开成功 onOpened", logTag)
        }

        // Only closes the device and clears the flag; the session and ImageReader stay until
        // releaseCamera, and no reopen is scheduled here.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            isOpenCamera = false
            logInfo("$logTag() 相机断开 onDisconnected", logTag)
        }

        override fun onClosed(camera: CameraDevice) {
            logInfo("$logTag() 相机关闭 onClosed", logTag)
        }

        // Handled like onDisconnected; the error code is only logged.
        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            isOpenCamera = false
            logInfo("$logTag() 相机异常 onError: $error", logTag)
        }
    }

    /**
     * Tears down at once, then replaces any queued mReopenCamera so repeated requests leave a
     * single pending reopen, posted with a 2000 delay.
     */
    private fun reopenCamera() {
        releaseCamera()
        defaultRemoveCallback(this, mReopenCamera)
        defaultPostDelayed(this, 2000, mReopenCamera)
    }

    /**
     * 打开相机
     */
    private fun openCamera() {
        logInfo("$logTag() openCamera")
        // The flag is set before any work, so onResume and onSurfaceTextureAvailable both calling
        // in opens only once.
        if (isOpenCamera) return
        isOpenCamera = true
        try {
            // This loop only logs each camera's facing and sensor orientation and, with an
            // explicit openCameraId, stores that index's orientation.
            cameraManager.cameraIdList.forEachIndexed { index, s ->
                cameraManager.getCameraCharacteristics(s).also {
                    logInfo("$logTag() 相机方向 ${it.get(CameraCharacteristics.LENS_FACING)} ${it.get(CameraCharacteristics.SENSOR_ORIENTATION)}  $index"
                    )
                    if (openCameraParams.openCameraId != null) {
                        if (index == openCameraParams.openCameraId) {
                            cameraOrientation = it.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                        }
                    }
                }
            }
            // The index is a position in cameraIdList, not an id string; with two cameras and
            // index 2 the check fails and onCameraError is reported.
            val index = getOpenCameraId()
            if (cameraManager.cameraIdList.size <= index) {
                logError("$logTag() 相机 id 长度异常, size: ${cameraManager.cameraIdList.size} index:$index")
                    cameraCallback.onCameraError()
                    return
            }
            // A thread still referenced here is asked to quit before the new one replaces it; one
            // kept by releaseCamera for a pending open is already null.
            handlerThread?.quitSafely()
            handlerThread = HandlerThread("CommonCamera2Thread").apply {
                start()
            }
            cameraHandler = Handler(handlerThread!!.looper)

            // The state check hears of the open before the asynchronous request is made.
            mCameraStateCheck.openCamera()
            cameraId = cameraManager.cameraIdList[getOpenCameraId()]
            // Returns at once; the result arrives on cameraStateCallback via cameraHandler.
            // Exceptions thrown here are caught below and only logged.
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler)
        } catch (e: Exception) {
            logError("$logTag() openCamera error")
            e.printStackTrace()
        }
    }

    /**
     * 创建相机会话
     */
    private fun createCameraPreviewSession() {
        // Runs on the camera thread from onOpened. Supported SurfaceTexture sizes are only checked
        // for presence and logged; the streams use openCameraParams.width and height whether or
        // not they are listed.
        val streamConfigurationMap: StreamConfigurationMap? =
            cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val cameraPreviewSize = streamConfigurationMap?.getOutputSizes(SurfaceTexture::class.java)
        if (cameraPreviewSize == null || cameraPreviewSize.isEmpty()) {
            logError("$logTag() 相机预览尺寸为空")
            return
        }
        cameraPreviewSize.forEach {
            logInfo("$logTag() 相机预览尺寸：${it.width}*${it.height}")
        }
        logInfo("$logTag() 相机最终预览 ${openCameraParams.width}*${openCameraParams.height}")

        // YUV_420_888 is the format that YUV_420_888toNV21 converts in processImage.
        imageReader =
            ImageReader.newInstance(openCameraParams.width, openCameraParams.height, ImageFormat.YUV_420_888, MAX_IMAGES)
        val surfaceList: MutableList<Surface> = mutableListOf()
        // The preview surface is added only when a view exists and its SurfaceTexture is already
        // created; otherwise the session carries just the reader surface.
        textureView?.also { textureView ->
            textureView.surfaceTexture?.apply {
                setDefaultBufferSize(openCameraParams.width, openCameraParams.height)
                val previewSurface = Surface(this)
                surfaceList.add(previewSurface) //  预览界面
            }
        }
        imageReader?.also {
            it.surface.apply { surfaceList.add(this) } // 接受 帧的回调数据
        }

        // Every surface is a target of the one preview request, so the view and the reader receive
        // the same frames.
        val captureRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        surfaceList.forEach {
            captureRequestBuilder.addTarget(it)
        }
        imageReader?.also {
            it.setOnImageAvailableListener(imageReaderListener, cameraHandler)
        }
        // From API 28 the session uses OutputConfiguration and an executor that posts to
        // cameraHandler; older versions use the surface-list overload with the handler; both use
        // getSessionStateCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val previewConfigurationList: MutableList<OutputConfiguration> = mutableListOf()
            surfaceList.forEach {
                previewConfigurationList.add(OutputConfiguration(it))
            }
            val sessionConfiguration =
                SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    previewConfigurationList,
                    { runnable ->
                        cameraHandler?.post(runnable)
                    },
                    getSessionStateCallback(captureRequestBuilder)
                )
            cameraDevice!!.createCaptureSession(sessionConfiguration)
        } else {
            cameraDevice!!.createCaptureSession(surfaceList, getSessionStateCallback(captureRequestBuilder), cameraHandler)
        }
    }

    /**
     * 获取相机会话状态回调
     */
    private fun getSessionStateCallback(captureRequestBuilder: CaptureRequest.Builder) =
        object : CameraCaptureSession.StateCallback() {
            // Stores the session for releaseCamera, re-arms the first-frame flag so
            // onCameraOpenSuccess fires again for this session, and starts the repeating request
            // with no capture callback.
            override fun onConfigured(session: CameraCaptureSession) {
                cameraCaptureSession = session
                isFirstPreviewCallback = true
                val request = captureRequestBuilder.build()
                session.setRepeatingRequest(request, null, cameraHandler)
                logInfo("$logTag() 相机 createCaptureSession:onConfigured 成功")
            }

            // Only logged; the device stays open and isOpenCamera stays set.
            override fun onConfigureFailed(session: CameraCaptureSession) {
                logError("$logTag() 相机异常 createCaptureSession:onConfigureFailed")
            }
        }

    /**
     * acquireLatestImage drops older queued frames and may return null; the fps count and
     * onPreview still run on every callback, even when no image was acquired.
     */
    private val imageReaderListener = ImageReader.OnImageAvailableListener { reader ->
        val frame = reader.acquireLatestImage()
        if (frame != null) {
            processImage(frame)
        }
        if(openCameraParams.fpsLogTag != null) {
            fpsHelper.frameReceived()
        }
        mCameraStateCheck.onPreview()
    }

    private fun processImage(image: Image) {

        // Fires once per configured session, on its first frame, before that frame is delivered.
        if (isFirstPreviewCallback) {
            cameraCallback.onCameraOpenSuccess()
            isFirstPreviewCallback = false
        }

        try {
            // A null conversion result skips both preview delivery and capture.
            val data = CameraDataUtils.YUV_420_888toNV21(image)
            if (data != null) {
                cameraCallback.onCameraPreview(data)
            }

            // data may be null here when conversion fails: nothing is captured then.
            if(mCaptureHelper.isCapture.get() && data != null){
                // The same array reference given to onCameraPreview is passed to the capture
                // helper.
                mCaptureHelper.capture(data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Closed after the try, so an exception in conversion or a callback still frees the
        // buffer; with MAX_IMAGES at 2, unclosed images would stall the reader.
        image.close()
    }

    /**
     * An explicit openCameraId wins. Otherwise VL maps to 0 and IR to 1, swapped on isDD3566 and
     * swapped again when isCompatibility20230531 holds; e.g. VL on isDD3566 gives 1, then 0 if the
     * compatibility check also holds. Other types throw.
     */
    private fun getOpenCameraId(): Int {
        if (openCameraParams.openCameraId != null) {
            return openCameraParams.openCameraId!!
        }
        val cameraIndex =  when(openCameraParams.cameraType) {
            CameraType.CAMERA_TYPE_VL -> {
                if (ESFaceUtils.isDD3566()) 1 else 0
            }
            CameraType.CAMERA_TYPE_IR -> {
                if (ESFaceUtils.isDD3566()) 0 else 1
            }
            else -> {
                throw IllegalStateException("只支持打开 CameraType.CAMERA_TYPE_VL 和 CameraType.CAMERA_TYPE_IR 类型的相机")
            }
        }
        if (ESCompatibilityUtils.isCompatibility20230531()) {
            return if (cameraIndex == 0) 1 else 0
        }
        return cameraIndex
    }

    /**
     * Only installs the surface listener; the open waits for onResume or
     * onSurfaceTextureAvailable.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        textureView?.apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // The view transform for the new size is applied before opening.
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    mSurfaceDimens = Size(width, height)
                    CameraTransformHelper.transform(textureView, openCameraParams, mSurfaceDimens)
                    openCamera()
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    mSurfaceDimens = Size(width, height)
                    CameraTransformHelper.transform(textureView, openCameraParams, mSurfaceDimens)
                }

                // Returning true lets the view release the SurfaceTexture; the camera itself is
                // released only in onStop.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // Opens now when there is no view or its surface exists; otherwise
        // onSurfaceTextureAvailable opens later. A resume after onStop can reopen because
        // releaseCamera cleared isOpenCamera.
        if (textureView == null || textureView.isAvailable) {
            textureView?.also {
                mSurfaceDimens = Size(it.width, it.height)
                CameraTransformHelper.transform(it, openCameraParams, mSurfaceDimens)
            }
            openCamera()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // The pending delayed reopen is cancelled first so it cannot reopen the camera after the
        // stop.
        defaultRemoveCallback(this, mReopenCamera)
        releaseCamera()
    }

    override fun switchCamera(openCameraParams: OpenCameraParams) {
    }

    override fun startPreview() {
    }

    override fun stopPreview() {
    }

    @Throws(CloneNotSupportedException::class)
    override fun getCaptureData(timeout: Long): ByteArray? {
        // Returns the helper's stored frame, filled by processImage while capture is armed.
        return mCaptureHelper.getCaptureData()
    }

    override fun releaseCamera() {
        // While a reboot is pending the whole release is skipped, flags included. Otherwise the
        // session closes before the device and reader, so the repeating request stops before its
        // targets go.
        if (isCameraErrorReboot) {
            return
        }
        logInfo("$logTag() releaseCamera")
        try {
            // Taken before cameraDevice is cleared below; computed afterwards, every release with
            // isOpenCamera set would look pending.
            val openPending = cameraDevice == null && isOpenCamera
            cameraCaptureSession?.close()
            cameraCaptureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
            // While an open is pending the thread is kept, so onOpened can close the device there.
            if (!openPending) handlerThread?.quitSafely()
            // Cleared in both cases, so the next open starts a fresh thread and a late onOpened on
            // a kept thread no longer matches handlerThread.
            handlerThread = null
        } catch (e: Exception) {
            logError("$logTag() releaseCamera 相机关闭异常")
            e.printStackTrace()
        }
        // Runs even when closing threw, so the state check hears of the close and the next
        // openCamera is not blocked by the flag.
        mCameraStateCheck.closeCamera()
        isOpenCamera = false
    }

}
