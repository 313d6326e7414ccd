/*
 * Wraps one legacy android.hardware.Camera per camera type and streams its preview frames to a
 * caller through a callback. The companion getters create the visible-light and infrared managers
 * lazily, each holding its own parameters, camera, buffer and callback state. A caller runs
 * openCamera and then startPreview; the preview starts at once if the TextureView already has a
 * surface, otherwise when the surface listener reports it. Each frame is cloned, its buffer queued
 * again, and the copy passed to the callback and to CameraCaptureHelper. CameraStateCheck can
 * trigger reopenCamera, and stopPreview clears the view and callback, so a new preview needs
 * another startPreview.
 */
package com.zenretra.facesdk.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.TextureView
import androidx.lifecycle.DefaultLifecycleObserver
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.helper.CameraCaptureHelper
import com.zenretra.facesdk.camera.listener.ICameraCallback
import com.zenretra.facesdk.camera.listener.ICameraStateCallback
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafeDelayed
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.jvm.JvmStatic

class CommonCameraManager private constructor(
    private var mOpenCameraParams: OpenCameraParams
) : DefaultLifecycleObserver {
    /**
     * 处于wait状态时，onSurfaceTextureAvailable 会被触发
     */
    private var isWaitSurfaceTextureAvailable = false

    /**
     * 相机对象
     */
    private var mCamera: Camera? = null

    /**
     * TextureView
     */
    private var mTextureView: TextureView? = null

    /**
     * 相机回调
     */
    private var mCameraCallback: ICameraCallback? = null

    /**
     * Camera预览数据缓冲区
     */
    private var mPreviewBuffer: ByteArray? = null

    /**
     * 采图
     */
    private var mCaptureHelper: CameraCaptureHelper = CameraCaptureHelper()

    /**
     * 是否是打开相机后的第一次预览
     */
    private var isFirstPreview = true
    /**
     * 相机状态检测
     */
    private val mCameraStateCheck: CameraStateCheck = CameraStateCheck.Builder(object : ICameraStateCallback {
        // Called from CameraStateCheck; runs the delayed close, open and preview sequence in
        // reopenCamera.
        override fun onReopenCamera() {
            reopenCamera()
        }

        // Forwards to whatever callback is current; after stopPreview it is null and the error is
        // dropped.
        override fun onCameraError() {
            mCameraCallback?.onCameraError()
        }

        override fun getCameraType() =
            mOpenCameraParams.cameraType
    }).setCameraMaxReopenCount(mOpenCameraParams.cameraMaxReopenCount)
        .setCameraPreviewCallbackTimeout(mOpenCameraParams.cameraPreviewCallbackTimeout)
        .setOpenCameraTimeout(mOpenCameraParams.openCameraTimeout)
        .build()

    companion object {

        /**
         * 可见光相机操作对象
         */
        @Volatile
        private var VL_INSTANCE: CommonCameraManager? = null

        /**
         * 红外相机操作对象
         */
        @Volatile
        private var IR_INSTANCE: CommonCameraManager? = null

        @JvmStatic
        fun getVLCameraManager(): CommonCameraManager {
            // Double-checked locking: the volatile read skips the lock once created, and the
            // second check inside synchronized stops two threads creating two managers. Both
            // getters lock the companion object, and the open params are read only on first
            // creation.
            return VL_INSTANCE
                ?: synchronized(this) {
                    VL_INSTANCE
                        ?: CommonCameraManager(
                            CameraSizeHelper.getInstance().getVLOpenParams()
                        ).also { VL_INSTANCE = it }
                }
        }

        @JvmStatic
        fun getIRCameraManager(): CommonCameraManager {
            return IR_INSTANCE ?: synchronized(this) {
                IR_INSTANCE ?: CommonCameraManager(
                    CameraSizeHelper.getInstance().getIROpenParams()
                ).also { IR_INSTANCE = it }
            }
        }
    }



    /**
     * closeCamera calls stopPreview again, but only while a camera exists; clearing the buffer
     * here also covers the case with no open camera.
     */
    fun releaseCamera() {
        //暂停预览并释放预览回调
        stopPreview()
        //释放相机
        closeCamera()
        //释放预览缓冲区
        mPreviewBuffer = null
    }

    /**
     * 获取采集到的数据
     * @param timeout         阻塞获取照片的超时时间，单位 毫秒
     * @return                返回的是 NV21 格式
     */
    @Throws(CloneNotSupportedException::class)
    fun getCaptureData(timeout: Long = 200): ByteArray? = mCaptureHelper.getCaptureData(timeout)

    /**
     * 重启相机
     */
    private fun reopenCamera() {
        // Each step waits 1000 ms. Preview restarts with the view and callback held before
        // closeCamera clears both, if both were set.
        val textureView = mTextureView
        val cameraCallback = mCameraCallback
        closeCamera()
        // The delays run in sequence, so the preview restarts about 2000 ms after the close.
        mainSafeDelayed(this, 1000, SafeRunnable {
            openCamera()
            mainSafeDelayed(this, 1000, SafeRunnable {
                if (null != textureView && null != cameraCallback) {
                    startPreview(textureView, cameraCallback)
                }
            })
        })
    }

    /**
     * 打开相机
     */
    fun openCamera() {
        // A second open is ignored, so reopening needs closeCamera first to null mCamera.
        if (mCamera != null) {
            logInfo("CommonCameraManager 相机已经打开")
            return
        }
        var camera: Camera? = null
        try {
            // getCameraId runs inside the try, so an unsupported camera type is logged here and
            // leaves mCamera null rather than propagating.
            camera = Camera.open(getCameraId())
            setCameraParameters(camera)
            camera.setDisplayOrientation(mOpenCameraParams.rotation)
            logInfo("CommonCameraManager 打开相机")
            // Assigned only after every setup step succeeds; on failure the partly set up camera
            // is released and mCamera stays null.
            mCamera = camera
        } catch (e: Exception) {
            camera?.release()
            e.printStackTrace()
            sysPrint(e)
        }
    }

    /**
     * 关闭相机
     */
    fun closeCamera() {
        mCamera?.apply {
            try {
                // Calls the manager's stopPreview, not Camera's, so the view and callback are
                // cleared too; reopenCamera saves them before calling this.
                this@CommonCameraManager.stopPreview()
                release()
                mCamera = null
                logInfo("CommonCameraManager 关闭相机")
            } catch (e: Exception) {
                e.printStackTrace()
                sysPrint(e)
            }
        }
    }

    /**
     * 设置预览缓存数据
     */
    private fun setPreviewBuffer() {
        // Bytes for one frame at 12 bits per pixel, a full luma plane plus quarter-size chroma;
        // 640x480 gives 640*480*3/2 = 460800.
        val size = (mOpenCameraParams.width * mOpenCameraParams.height * 3 / 2)
        // A missing buffer counts as size 0, so it is allocated; an existing buffer of the right
        // size is reused.
        if ((mPreviewBuffer?.size ?: 0) != size) {
            mPreviewBuffer = ByteArray(size)
        }
    }

    /**
     * 设置相机支持的参数
     * @param camera Camera
     */
    private fun setCameraParameters(camera: Camera) {
        // With no parameters the preview size is left as the device default.
        val parameters = camera.parameters ?: return
        if (FaceSdkApplication.instance().config.isDebug) {
            val sb = StringBuilder()
            for (supportedPreviewSize in parameters.supportedPreviewSizes) {
                sb.append("[width: ").append(supportedPreviewSize.width)
                    .append(" height: ").append(supportedPreviewSize.height).append("]  ")
            }
            logInfo("相机预览尺寸 $sb")
        }
        // The requested size is not checked against the supported list; if the device rejects it,
        // the assignment below throws and openCamera releases the camera.
        parameters.setPreviewSize(mOpenCameraParams.width, mOpenCameraParams.height)
        camera.parameters = parameters
    }

    /**
     * 获取Android API对应的相机Id
     * @return 相机Id
     */
    private fun getCameraId(): Int {
        return when (mOpenCameraParams.cameraType) {
            CameraType.CAMERA_TYPE_VL -> Camera.CameraInfo.CAMERA_FACING_BACK
            CameraType.CAMERA_TYPE_IR -> Camera.CameraInfo.CAMERA_FACING_FRONT
            else -> throw IllegalStateException("只支持打开 CameraType.CAMERA_TYPE_VL 和 CameraType.CAMERA_TYPE_IR 类型的相机")
        }
    }

    /**
     * 开启预览
     */
    fun startPreview(textureView: TextureView, cameraCallback: ICameraCallback) {
        logInfo("CommonCameraHelper ----- startPreview")
        mCameraCallback = cameraCallback
        mTextureView = textureView
        // Starts at once when the surface exists, else sets the wait flag so the listener starts
        // preview later.
        textureView.surfaceTexture?.let { preview(it) } ?: kotlin.run {
            // 首次初始化相机的时候，此时 Android 并没有绘制 TextureView，所以无法获取到对应的 surfaceTexture
            isWaitSurfaceTextureAvailable = true
        }
        // Assigned on every call so availability, resize and destroy events reach this manager.
        textureView.surfaceTextureListener = mSurfaceTextureListener
    }

    private fun preview(surfaceTexture: SurfaceTexture) {
        // Falls back to the TextureView size only while no surface size is known; the listener
        // later stores the real surface size.
        if (mSurfaceDimens.width == 0 && mSurfaceDimens.height == 0) {
            mTextureView?.let {
                mSurfaceDimens = Size(it.width, it.height)
            }
        }
        CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)
        try {
            // The buffer is queued before preview starts, so the first frame has a buffer to fill.
            // With no open camera nothing starts, though the transform is still applied.
            mCamera?.apply {
                setPreviewBuffer()
                setPreviewCallbackWithBuffer(mPreviewCallback)
                addCallbackBuffer(mPreviewBuffer)
                setPreviewTexture(surfaceTexture)
                startPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            sysPrint(e)
        }
    }

    /**
     * 停止预览并释放回调数据
     */
    fun stopPreview() {
        // Resetting isFirstPreview makes the next first frame report onCameraOpenSuccess again.
        try {
            //清空预览标志
            isFirstPreview = true

            mCamera?.apply {
                // The callback is removed before stopping so no frame arrives into a cleared
                // buffer.
                setPreviewCallbackWithBuffer(null)
                addCallbackBuffer(null)
                stopPreview()
                //释放Buffer
                mPreviewBuffer = null
            }
            // Cleared even with no camera, so frames and errors are no longer forwarded until the
            // next startPreview.
            mTextureView = null
            mCameraCallback = null
        } catch (e: Exception) {
            e.printStackTrace()
            sysPrint(e)
        }
    }



    /**
     * 相机预览回调
     */
    private val mPreviewCallback = Camera.PreviewCallback { data, _ ->
        // 1、克隆数据，因为 data 之后会立马丢弃且不可预测，所以这里要立即克隆
        val frameData: ByteArray = data.clone()

        // 2、将数据放回 Buffer
        mCamera?.addCallbackBuffer(mPreviewBuffer)

        // 2.2、每帧数据回来，调用预览回调告知使用者
        mCameraCallback?.onCameraPreview(frameData)
        // 2.3、是首次回调，则调用打开成功的回调，因为在 Android 里，断开后 open() 成功，也不一定真正可用，所以只能以有一次预览数据为准，这样能够更精准的告知调用方
        if (isFirstPreview) {
            // Cleared before the callback, so the success event fires once per start.
            isFirstPreview = false
            mCameraCallback?.onCameraOpenSuccess()
        }

        // Capture receives the same cloned array given to onCameraPreview, only while the helper's
        // capture flag is set.
        if (mCaptureHelper.isCapture.get()) {
            mCaptureHelper.capture(frameData)
        }
    }

    /**
     * SurfaceTexture的宽高，注意，TextureView的宽高跟SufaceTexture宽高不一定一致
     */
    private var mSurfaceDimens: Size = Size(0, 0)
    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // The size is always recorded; preview starts only if startPreview found no surface and is
        // waiting.
        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            logInfo("CommonCameraHelper ----- available")
            mSurfaceDimens = Size(width, height)
            if (isWaitSurfaceTextureAvailable) {
                isWaitSurfaceTextureAvailable = false
                preview(surfaceTexture)
            }
        }

        // Re-applies the transform with the new surface size so the preview keeps its mapping on
        // resize.
        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            logInfo("CommonCameraHelper ----- onSurfaceTextureSizeChanged")
            mSurfaceDimens = Size(width, height)
            CameraTransformHelper.transform(mTextureView, mOpenCameraParams, mSurfaceDimens)
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            logInfo("CommonCameraHelper ----- destroyed")
            // Stops preview but leaves the camera open; a new startPreview is needed to show
            // frames again.
            stopPreview()
            return false
        }

        // Frame updates need no handling; data arrives through the preview callback.
        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }

}
