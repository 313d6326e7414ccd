package com.zenretra.facesdk.camera

import androidx.lifecycle.DefaultLifecycleObserver
import com.zenretra.facesdk.camera.bean.OpenCameraParams

/**
 * 摄像头操作接口
 */
interface ICamera : DefaultLifecycleObserver {
    /**
     * 切换相机
     */
    fun switchCamera(openCameraParams: OpenCameraParams)

    /**
     * 设置补光灯状态，默认空实现
     */
    fun fillLight(isEnable: Boolean) {}

    /**
     * 获取摄像头数据
     *
     * @param timeout 超时时间，默认 200
     */
    fun getCaptureData(timeout: Long = 200L): ByteArray?

    /**
     * 停止预览
     */
    fun stopPreview()

    /**
     * 开始预览
     */
    fun startPreview()

    /**
     * 释放相机资源
     */
    fun releaseCamera()
}
