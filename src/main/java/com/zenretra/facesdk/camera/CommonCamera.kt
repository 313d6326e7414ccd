/*
 * Drives a legacy android.hardware.Camera into a TextureView, ties its opening and closing to both
 * the surface callbacks and the owner's lifecycle, and hands each preview frame to an
 * ICameraCallback. Opening runs openAndStartPreview, then openCamera (pick an id, set size, focus
 * and orientation), then startPreview (transform the view, attach the buffer callback, start). The
 * isOpenCamera flag guards against a double open or close, while isStopPreview separately tracks
 * the public stopPreview/startPreview pair. A CameraStateCheck watchdog is told of each open,
 * preview start, frame and close, and its callback reopens the camera, restarts the device or
 * reports an error.
 */
package com.zenretra.facesdk.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.TextureView
import android.view.TextureView.SurfaceTextureListener
import androidx.lifecycle.LifecycleOwner
import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.helper.CameraFpsHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.utils.ESCompatibilityUtils
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

class CommonCamera constructor(
    private val mTextureView: TextureView,
    private val mCameraCallback: ICameraCallback,
    private var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams(),
) :
    ICamera {

    //是否打开相机
    private var isOpenCamera = false

    //相机是否重启中
    private var isCameraErrorReboot = false

    private var mCamera: Camera? = null

    /**
     * Single frame buffer sized by setPreviewBuffer. The camera fills it, and the preview callback
     * queues it again after each frame, so only one frame is in flight at a time.
     */
    private var mPreviewBuffer: ByteArray? = null

    /**
     * Last size reported by the surface listener. It stays 0x0 until a surface callback arrives,
     * and in that case startPreview falls back to the view's own size.
     */
    private var mSurfaceDimens: Size = Size(0, 0)

    //用于打印帧率
    private val fpsHelper: CameraFpsHelper by lazy {
        // Built lazily at the first counted frame, so a later switchCamera does not change its
        // tag.
        CameraFpsHelper(mOpenCameraParams.fpsLogTag ?: "${mOpenCameraParams.cameraType}-${mOpenCameraParams.openCameraId}")
    }

    //停止预览 默认是停止预览的
    private var isStopPreview = true

    //是否是第一次预览
    private var isFirstPreview = true

    /**
     * Built once from the initial params, so a later switchCamera keeps the original reopen count
     * and timeouts.
     */
    private val mCameraStateCheck =
        CameraStateCheck.Builder(object : ICameraStateCallback {
            override fun onReopenCamera() {
                // On RK3568 boards a failing camera is not reopened. Debug or factory mode only
                // logs, and otherwise a device reboot is posted to the main thread.
                if (ESFaceUtils.isRK3568()) {
                    val config = FaceSdkApplication.instance().config
                    if (config.isDebug || config.isFactoryMode == true) {
                        ESLogHelper.sysPrintln("Camera opens abnormally, does not restart in debugging mode, try reopening!!!!!!")
                    } else {
                        mainSafePost(
                            this,
                            SafeRunnable {
                                // Set before the reboot so that closeAndStopPreview becomes a
                                // no-op from then on.
                                isCameraErrorReboot = true
                                ESFaceUtils.reboot(
                                    "CameraStateCheck Camera abnormal restart CommonCamera",
                                )
                            },
                        )
                    }
                } else {
                    reopenCamera()
                }
            }

            override fun onCameraError() {
                mCameraCallback.onCameraError()
            }

            override fun getCameraType(): CameraType {
                return mOpenCameraParams.cameraType
            }
        }).setCameraMaxReopenCount(mOpenCameraParams.cameraMaxReopenCount)
            .setCameraPreviewCallbackTimeout(mOpenCameraParams.cameraPreviewCallbackTimeout)
            .setOpenCameraTimeout(mOpenCameraParams.openCameraTimeout)
            .build()

    override fun switchCamera(openCameraParams: OpenCameraParams) {
        // The new params decide id, size, orientation and buffer size on the reopen below. If the
        // camera was already closed, closeCamera returns early and the camera is still opened when
        // a surface exists.
        mOpenCameraParams = openCameraParams
        reopenCamera()
    }

    override fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    /**
     * Order matters: openAndStartPreview returns early while isOpenCamera is true, so the close
     * must come first.
     */
    private fun reopenCamera() {
        closeCamera()
        openAndStartPreview()
    }

    private val mSurfaceTextureListener = object : SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            logInfo("CommonCameraHelper ----- available")
            mSurfaceDimens = Size(width, height)
            mCameraStateCheck.reset()
            openAndStartPreview()
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int,
        ) {
            mSurfaceDimens = Size(width, height)
            // Only the view transform is redone for the new size; the camera stays open.
            CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            logInfo("CommonCameraHelper ----- destroyed")
            closeAndStopPreview()
            surface.release()
            // Returning false leaves releasing the texture to this code, which is why it is
            // released above.
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The listener is attached here, so surface callbacks, and the opens they trigger, start
        // only after onCreate.
        mTextureView.surfaceTextureListener = mSurfaceTextureListener
        logInfo("CommonCameraHelper ----- onCreate")
    }

    override fun onResume(owner: LifecycleOwner) {
        logInfo("CommonCameraHelper --- onResume  " + mTextureView.isAvailable)
        // 设备是 6818 时, 不在这里重新打开摄像头
        if (!ESFaceUtils.isSamsung6818()) {
            // Covers returning to the foreground while the surface is still alive, when
            // onSurfaceTextureAvailable does not fire again.
            if (mTextureView.isAvailable && !isOpenCamera) {
                mCameraStateCheck.reset()
                openAndStartPreview()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        logInfo("CommonCameraHelper --- onStop")
        // 判断是设备是 6818, 就不会关闭摄像头
        if (!ESFaceUtils.isSamsung6818()) {
            closeAndStopPreview()
        }
    }

    /**
     * 打开并预览
     */
    private fun openAndStartPreview() {
        logInfo("CommonCameraHelper --- openAndStartPreview")
        //相机已经打开则直接返回
        if (isOpenCamera) return
        val surface: SurfaceTexture = mTextureView.surfaceTexture ?: return
        // Set before the open so that re-entrant calls return early. openCamera clears it again if
        // the open throws.
        isOpenCamera = true
        mCameraStateCheck.openCamera(10000)
        openCamera()
        // Runs even if openCamera failed. With no camera, preview does nothing, but the transform
        // and watchdog notification still happen.
        startPreview(surface)
    }

    /**
     * 关闭相机并且停止预览
     */
    private fun closeAndStopPreview() {
        if (isCameraErrorReboot) return
        closeCamera()
        mCameraStateCheck.closeCamera()
    }

    /**
     * 打开相机
     */
    private fun openCamera() {
        var camera: Camera? = null
        try {
            val cameraId = getCameraId()
            camera = Camera.open(cameraId)
            setCameraParameters(camera)
            // Orientation is fixed at 90 on devices matched by this check, and otherwise comes
            // from the params.
            if (ESCompatibilityUtils.isYMYTRK356820250604()) {
                camera.setDisplayOrientation(90)
            } else {
                camera.setDisplayOrientation(mOpenCameraParams.openCameraDisplayOrientation)
            }
            logInfo("CommonCameraHelper 打开相机")
            mCamera = camera
        } catch (e: Exception) {
            //可能这个相机已经被占用, 或者相机这个id不存在
            sysPrint("CommonCamera Camera opens abnormally -----")
            // Releases a half-configured camera, for example when setting its parameters throws.
            camera?.release()
            isOpenCamera = false
            e.printStackTrace()
        }
    }

    /**
     * 开始预览
     */
    private fun startPreview(surfaceTexture: SurfaceTexture) {
        // The fallback applies only when both dimensions are zero.
        if (mSurfaceDimens.width == 0 && mSurfaceDimens.height == 0) {
            mSurfaceDimens = Size(mTextureView.width, mTextureView.height)
        }
        CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)
        preview(surfaceTexture)
        logInfo("CommonCameraHelper 开始预览")
        mCameraStateCheck.openCamera()
    }

    /**
     * 关闭相机
     */
    private fun closeCamera() {
        if (!isOpenCamera) return
        mCamera?.apply {
            try {
                // Callback and buffers are detached before stopping, so no frame arrives for a
                // camera being released.
                setPreviewCallbackWithBuffer(null)
                addCallbackBuffer(null)
                // This calls the class's own stopPreview, not Camera's, so the buffer, the
                // watchdog and isStopPreview are reset too. It does nothing if preview was already
                // stopped.
                this@CommonCamera.stopPreview()
                release()
                mCamera = null
                logInfo("CommonCameraHelper 关闭相机")
            } catch (e: Exception) {
                e.printStackTrace()
                sysPrint(e)
            }
        }
        // Cleared even if release threw, so a later open is not blocked. isFirstPreview is reset
        // so the next open reports onCameraOpenSuccess again.
        isOpenCamera = false
        isFirstPreview = true
    }

    /**
     * 设置相机分辨率
     *
     * @param camera 相机对象
     */
    private fun setCameraParameters(camera: Camera) {
        val parameters = camera.parameters ?: return

        //打印相机支持底哪些预览尺寸
        val config = FaceSdkApplication.instance().config
        if (config.isDebug) {
            val sizes = StringBuilder()
            for (s in parameters.supportedPreviewSizes) {
                sizes.append("[width: ${s.width} height: ${s.height}]  ")
            }
            logInfo("相机预览尺寸 $sizes")
        }

        // The requested size is not checked against the supported list. An unsupported size makes
        // the parameters assignment below throw, which openCamera catches.
        parameters.setPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
        //自动对焦
        val supportedFocusModes = parameters.supportedFocusModes
        // Continuous video focus is preferred, then continuous picture; if neither is supported,
        // the driver's default mode stays.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            //连续视频自动对焦
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            //连续图片自动对焦
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        camera.parameters = parameters
    }

    private val mPreviewCallback = Camera.PreviewCallback { data, camera ->
        //复制一份数据交给回调, 原缓冲区会重新交给相机复用
        val dataCopy = data.copyOf()
        // After closeCamera, mCamera is null, so the buffer is not queued to a released camera.
        mCamera?.addCallbackBuffer(mPreviewBuffer)
        mCameraCallback.onCameraPreview(dataCopy)
        mCameraStateCheck.onPreview()
        if (isFirstPreview) {
            //标记第一次预览来了
            isFirstPreview = false
            // Fires once per open, on the first frame rather than when Camera.open returns.
            mCameraCallback.onCameraOpenSuccess()
        }
        if (mCaptureHelper.isCapture.get()) {
            // The capture helper receives the same copy that the callback got.
            mCaptureHelper.capture(dataCopy)
        }
        //设置了 fpsLogTag 才统计帧率
        if (mOpenCameraParams.fpsLogTag != null) {
            fpsHelper.frameReceived()
        }
    }

    private val mCaptureHelper = CameraCaptureHelper()

    /**
     * 设置缓存
     */
    private fun setPreviewBuffer() {
        // NV21, the default preview format, uses 12 bits per pixel, so 640x480 gives 640*480*3/2 =
        // 460800 bytes.
        val bufferSize = mOpenCameraParams.width * mOpenCameraParams.height * 3 / 2
        if ((mPreviewBuffer?.size ?: 0) != bufferSize) {
            //确保数据和宽高相同时, 不要再重新创建
            mPreviewBuffer = ByteArray(bufferSize)
        }
    }

    private fun getCameraId(): Int {
        // An explicit id overrides the type-based choice below.
        if (mOpenCameraParams.openCameraId != null) return mOpenCameraParams.openCameraId!!
        // Example: a VL camera gets 0 when isDD3566 and isGTPopPay are both false, and 1 after the
        // compatibility swap; IR is the reverse. Any other camera type throws, and openCamera
        // catches that.
        val id = when (mOpenCameraParams.cameraType) {
            CameraType.CAMERA_TYPE_VL -> {
                if (ESFaceUtils.isDD3566() || ESFaceUtils.isGTPopPay()) {
                    1
                } else {
                    0
                }
            }
            CameraType.CAMERA_TYPE_IR -> {
                if (ESFaceUtils.isDD3566() || ESFaceUtils.isGTPopPay()) {
                    0
                } else {
                    1
                }
            }
            else -> throw IllegalStateException("只支持打开 CameraType.CAMERA_TYPE_VL 和 CameraType.CAMERA_TYPE_IR 类型的相机")
        }
        // 兼容模式下对调相机 id
        return if (ESCompatibilityUtils.isCompatibility20230531()) {
            // Any id other than 1 becomes 1, so 0 and 1 trade places.
            if (id == 1) 0 else 1
        } else {
            id
        }
    }

    /**
     * 停止预览
     */
    override fun stopPreview() {
        // Guards against a double stop. isStopPreview starts true, so this does nothing before the
        // first preview.
        if (!isStopPreview) {
            mCamera?.apply {
                setPreviewCallbackWithBuffer(null)
                addCallbackBuffer(null)
                stopPreview()
                // Dropped so that the next preview allocates a fresh buffer.
                mPreviewBuffer = null
            }
            mCameraStateCheck.closeCamera()
            isStopPreview = true
        }
    }

    /**
     * 开始预览
     */
    override fun startPreview() {
        //开始预览的前提是要已经停止预览
        if (isStopPreview) {
            // Restarts only on a camera that is still held. With no camera, preview does nothing.
            val surfaceTexture = mTextureView.surfaceTexture ?: return
            preview(surfaceTexture)
        }
    }

    /**
     * 预览
     *
     * @param surfaceTexture SurfaceTexture
     */
    private fun preview(surfaceTexture: SurfaceTexture) {
        mCamera?.apply {
            // The buffer is allocated and queued before startPreview, so the first frame has
            // somewhere to land.
            setPreviewBuffer()
            setPreviewCallbackWithBuffer(mPreviewCallback)
            addCallbackBuffer(mPreviewBuffer)
            setPreviewTexture(surfaceTexture)
            startPreview()
            mCameraStateCheck.startPreview()
            // isStopPreview is cleared only when a camera exists.
            isStopPreview = false
        }
    }

    override fun releaseCamera() {
        // Uses the same path as surface destruction, so it is skipped during a reboot, but the
        // SurfaceTexture is not released here.
        closeAndStopPreview()
    }
}
