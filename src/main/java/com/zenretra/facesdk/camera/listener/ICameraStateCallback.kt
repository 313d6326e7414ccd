/*
 * Receives camera error and reopen events and reports its camera kind.
 */
package com.zenretra.facesdk.camera.listener

import com.zenretra.facesdk.camera.bean.CameraType

/**
 * 摄像头状态
 */
interface ICameraStateCallback {
    fun onCameraError()

    fun onReopenCamera()

    // 摄像头类型
    fun getCameraType(): CameraType
}
