/*
 * Drives one camera through the legacy Camera API, drawing its preview onto a TextureView and
 * copying each frame out to an ICameraCallback. The texture listener opens the camera when the
 * surface appears and closes it when the surface is destroyed. On the device types checked in
 * onResume and onStop, those lifecycle calls do the same, so onCreate must run first to install
 * the listener. Opening runs openCamera, then startPreview, then preview, and the isCloseCamera
 * and isStopPreview flags make repeated calls no-ops. Each frame is reported to CameraStateCheck,
 * which can call back into reopenCamera, and the first frame after each open fires
 * onCameraOpenSuccess.
 */
package com.zenretra.facesdk.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.TextureView
import androidx.lifecycle.LifecycleOwner
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

/**
 * 基于 Camera API 的相机实现，在 TextureView 上预览，并随生命周期打开和关闭相机
 */
class CommonCameraSC(
    private val mTextureView: TextureView,
    private val mCameraCallback: ICameraCallback,
    private var mOpenCameraParams: OpenCameraParams = CameraSizeHelper.getInstance().getVLOpenParams()
) : ICamera {

    /**
     * Assigned only after Camera.open, the parameters and the display orientation all succeed, and
     * set back to null only by a successful closeCamera.
     */
    private var mCamera: Camera? = null

    private var mPreviewBuffer: ByteArray? = null

    /**
     * Stays Size(0, 0) until the texture listener reports a surface; CameraTransformHelper reads
     * it on every preview start and resize.
     */
    private var mSurfaceDimens = Size(0, 0)

    /**
     * Both flags start true, so the first openAndStartPreview is allowed to open and the first
     * preview call is allowed to start.
     */
    private var isCloseCamera = true
    private var isStopPreview = true
    /**
     * Reset by closeCamera, so onCameraOpenSuccess fires once per open, on the first delivered
     * frame rather than when Camera.open returns.
     */
    private var isFirstPreview = true
    private var isCameraErrorReboot = false
    private var flashMode = ""

    private var mCaptureHelper: CameraCaptureHelper = CameraCaptureHelper()

    /**
     * The counts and timeouts are taken from the params given at construction, while getCameraType
     * reads mOpenCameraParams on each call and so follows switchCamera.
     */
    private val mCameraStateCheck: CameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback {
        override fun onReopenCamera() {
            reopenCamera()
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

    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            logInfo("CommonCameraHelper ----- available")
            mSurfaceDimens = Size(width, height)
            // The state check is reset before each surface-driven open so that earlier counts
            // don't carry over.
            mCameraStateCheck.reset()
            openAndStartPreview()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            mSurfaceDimens = Size(width, height)
            CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)
        }

        // Returning false leaves the SurfaceTexture for this code to free, which is why
        // surface.release() is called here after the camera is closed.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            logInfo("CommonCameraHelper ----- destroyed")
            closeAndStopPreview()
            surface.release()
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    private val mPreviewCallback = Camera.PreviewCallback { data, _ ->
        logInfo("线程 ---- ")
        // 先拷贝数据，再把缓冲区交还给相机
        val pData = data.copyOf()
        mCamera?.addCallbackBuffer(mPreviewBuffer)
        mCameraCallback.onCameraPreview(pData)
        mCameraStateCheck.onPreview()
        if (isFirstPreview) {
            isFirstPreview = false
            mCameraCallback.onCameraOpenSuccess()
        }
        if (mCaptureHelper.isCapture.get()) {
            mCaptureHelper.capture(pData)
        }
    }

    override fun getCaptureData(timeout: Long): ByteArray? {
        return mCaptureHelper.getCaptureData(timeout)
    }

    /**
     * 切换相机，要切换不同的相机可通过 [OpenCameraParams.getCameraType] 参数设置
     */
    override fun switchCamera(openCameraParams: OpenCameraParams) {
        // Only the new params are stored before reopening; the camera id, preview size and
        // orientation are all read from them during openCamera.
        mOpenCameraParams = openCameraParams
        reopenCamera()
    }

    private fun reopenCamera() {
        closeCamera()
        openAndStartPreview()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        mTextureView.surfaceTextureListener = mSurfaceTextureListener
    }

    override fun onResume(owner: LifecycleOwner) {
        logInfo("CommonCameraHelper --- onResume")
        // The camera is reopened here only when the texture already exists; otherwise
        // onSurfaceTextureAvailable handles the open.
        if ((ESFaceUtils.isRK() || ESFaceUtils.isGT() || ESFaceUtils.isDD3566()) && mTextureView.isAvailable) {
            mCameraStateCheck.reset()
            openAndStartPreview()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        logInfo("CommonCameraHelper --- onStop")
        if (ESFaceUtils.isRK() || ESFaceUtils.isGT() || ESFaceUtils.isDD3566()) {
            closeAndStopPreview()
        }
    }

    private fun openAndStartPreview() {
        // Returns early while a camera is open, so a second call after a surface event and
        // onResume does not open the device twice.
        if (!isCloseCamera) return
        openCamera()
        startPreview(mTextureView.surfaceTexture)
    }

    private fun closeAndStopPreview() {
        // 相机错误重启标记为真时不进行关闭操作
        if (isCameraErrorReboot) return
        closeCamera()
        // The state check is told about the close even when closeCamera returned early because the
        // camera was already closed.
        mCameraStateCheck.closeCamera()
    }

    private fun openCamera() {
        var opened: Camera? = null
        try {
            // An unsupported camera type makes getCameraId throw inside this try, so it ends up in
            // the catch with nothing opened and isCloseCamera still true.
            val camera = Camera.open(getCameraId())
            opened = camera
            setCameraParameters(camera)
            camera.setDisplayOrientation(mOpenCameraParams.openCameraDisplayOrientation)
            isCloseCamera = false
            logInfo("CommonCameraHelper 打开相机")
            mCamera = camera
        } catch (e: Exception) {
            // If setting parameters or orientation fails, for example with a preview size the
            // device rejects, the just-opened camera is released so the device is not left held.
            opened?.release()
            e.printStackTrace()
            e.sysPrint()
        }
    }

    private fun startPreview(surfaceTexture: SurfaceTexture?) {
        // A null argument falls back to the view's own texture; when both are null, the camera is
        // opened but no preview is started, and the state check is still notified.
        CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)

        (surfaceTexture ?: mTextureView.surfaceTexture)?.let {
            preview(it)
            logInfo("CommonCameraHelper 开始预览")
        }
        mCameraStateCheck.openCamera()
    }

    private fun closeCamera() {
        if (isCloseCamera) return

        mCamera?.let {
            try {
                // 关闭预览回调
                it.setPreviewCallback(null)
                stopPreview()
                it.release()
                // These are skipped if stopPreview or release throws, so the flags still report an
                // open camera after a failed close.
                mCamera = null
                isCloseCamera = true
                logInfo("CommonCameraHelper 关闭相机")
            } catch (e: Exception) {
                e.printStackTrace()
                e.sysPrint()
            }
        }
        isFirstPreview = true
    }

    private fun setCameraParameters(camera: Camera) {
        val parameters = camera.parameters
        parameters?.let {
            if (FaceSdkApplication.instance().config.isDebug) {
                val sb = StringBuilder()
                for (supportedPreviewSize in parameters.supportedPreviewSizes) {
                    sb.append("[width: " + supportedPreviewSize.width + " height: " + supportedPreviewSize.height + "]  ")
                }
                logInfo("相机预览尺寸 $sb")
            }
            logInfo("相机打开尺寸 手持 ${mOpenCameraParams.width} ${mOpenCameraParams.height}")
            parameters.setPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
            // An empty value means fillLight was never called. Otherwise the last fill-light
            // choice is reapplied on every open where the camera supports it.
            if (flashMode.isNotEmpty() && parameters.supportedFlashModes?.contains(flashMode) == true) {
                parameters.flashMode = flashMode
            }

            val supportedFocusModes: MutableList<String> = parameters.supportedFocusModes
            // Continuous-video focus is preferred over continuous-picture; if neither is
            // supported, the driver's default focus mode is left unchanged.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }

            camera.parameters = it
        }
    }

    private fun setPreviewBuffer() {
        val length = mOpenCameraParams.width * mOpenCameraParams.height * 3 / 2
        if (mPreviewBuffer?.size ?: 0 != length) {
            mPreviewBuffer = ByteArray(length)
        }
    }

    private fun getCameraId(): Int {
        // For example, CAMERA_TYPE_IR opens camera id 1; any type other than VL or IR throws.
        return when (mOpenCameraParams.cameraType) {
            CameraType.CAMERA_TYPE_VL -> 0
            CameraType.CAMERA_TYPE_IR -> 1
            else -> throw IllegalStateException("只支持打开 CameraType.CAMERA_TYPE_VL 和 CameraType.CAMERA_TYPE_IR 类型的相机")
        }
    }

    /**
     * 停止预览
     */
    override fun stopPreview() {
        // Does nothing if the preview is already stopped, so a call from closeCamera after an
        // explicit stopPreview does not stop the preview twice.
        if (!isStopPreview) {
            mCamera?.also {
                // 关闭预览回调
                it.setPreviewCallback(null)
                it.stopPreview()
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
        // Restarts only a preview that was stopped on a camera that is still open; it re-registers
        // the frame callback through preview.
        if (isStopPreview && !isCloseCamera) {
            mTextureView.surfaceTexture?.let {
                preview(it)
            }
        }
    }

    private fun preview(surfaceTexture: SurfaceTexture) {
        mCamera?.also {
            // Each frame is copied before use, so listeners and the capture helper keep their own
            // array independent of the buffer the camera passes in.
            it.setPreviewCallback { data, _ ->
                // 拷贝一份数据再交给上层使用
                val pData = data.copyOf()
                mCameraCallback.onCameraPreview(pData)
                mCameraStateCheck.onPreview()
                if (isFirstPreview) {
                    isFirstPreview = false
                    mCameraCallback.onCameraOpenSuccess()
                }
                // When a capture has been requested, the same copy is handed to mCaptureHelper,
                // which is where getCaptureData(timeout) gets its result.
                if (mCaptureHelper.isCapture.get()) {
                    mCaptureHelper.capture(pData)
                }
            }
            // The texture is attached before startPreview so that frames have a surface to draw
            // onto from the first frame.
            it.setPreviewTexture(surfaceTexture)
            it.startPreview()
        }
        mCameraStateCheck.startPreview()
        isStopPreview = false
    }

    override fun fillLight(isEnable: Boolean) {
        // The choice is stored even when no camera is open, so setCameraParameters can apply it on
        // the next open.
        flashMode = if (isEnable) {
            Camera.Parameters.FLASH_MODE_TORCH
        } else {
            Camera.Parameters.FLASH_MODE_OFF
        }
        val parameters = mCamera?.parameters
        parameters?.let {
            // This return exits fillLight itself, skipping a parameter write when the mode is
            // already active or the device doesn't support it.
            if (parameters.flashMode == flashMode || parameters.supportedFlashModes?.contains(flashMode) != true) return

            parameters.flashMode = flashMode

            mCamera?.parameters = it
        }
    }

    override fun releaseCamera() {
        closeAndStopPreview()
    }
}
