package com.zenretra.facesdk.camera

import androidx.lifecycle.DefaultLifecycleObserver

/**
 * Lifecycle-aware USB camera operations; unlike ICamera, there is no switchCamera or fillLight,
 * but there are reopenCamera and enableCamera.
 */
interface IUsbCamera : DefaultLifecycleObserver {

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
     * 重新打开相机
     */
    fun reopenCamera()

    /**
     * 释放相机资源
     */
    fun releaseCamera()

    /**
     * 激活相机
     *
     * @param isEnable true 激活，false 禁用
     */
    fun enableCamera(isEnable: Boolean)
}
