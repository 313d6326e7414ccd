package com.zenretra.facesdk.camera.listener

/**
 * 摄像头回调
 *
 */
interface ICameraCallback {

    /**
     * 摄像头错误
     */
    fun onCameraError()

    /**
     * 摄像头打开成功
     */
    fun onCameraOpenSuccess() {

    }

    /**
     * 摄像头预览回调
     */
    fun onCameraPreview(byteArray: ByteArray) {

    }
}
