/*
 * Carries the parameters for opening one camera: preview size, rotation, camera kind, timeouts and
 * a reopen limit, plus mutable optional extras such as a camera id, USB device data, mirroring and
 * a TextureView transform. The four-argument constructor supplies defaults for the timeouts and
 * the reopen limit.
 */
package com.zenretra.facesdk.camera.bean

import com.zenretra.facesdk.camera.usbcamera.two.UsbDeviceData
import com.zenretra.facesdk.utils.ESFaceUtils

/**
 * 打开摄像头参数
 *
 */
class OpenCameraParams(
    var width: Int,
    var height: Int,
    // 图片需要旋转多少度才能被正确识别
    var rotation: Int,
    var cameraType: CameraType,
    // 打开摄像头超时时间, 如果超过这个时间摄像头没有打开, 则重启摄像头
    var openCameraTimeout: Int,
    // 摄像头打开后, 多久没有收到预览回调则重新打开摄像头
    var cameraPreviewCallbackTimeout: Int,
    // 允许打开摄像头最大次数
    var cameraMaxReopenCount: Int
) {
    var openCameraId: Int? = null
    var openCameraDisplayOrientationValue: Int? = null

    // openCameraDisplayOrientationValue 优先级比 rotation 高
    val openCameraDisplayOrientation get() = openCameraDisplayOrientationValue ?: rotation

    // U-face3.0双摄逻辑
    var usbCameraData: UsbDeviceData? = null

    var isPreviewAfterOpen = true

    var fpsLogTag: String? = null

    constructor(width: Int, height: Int, rotation: Int, cameraType: CameraType) : this(
        width = width,
        height = height,
        rotation = rotation,
        cameraType = cameraType,
        openCameraTimeout = 5000,
        cameraPreviewCallbackTimeout = if (!ESFaceUtils.isGTR900P() && !ESFaceUtils.isGTR366Mobile()) {
            // 10000 applies only when the device is neither GTR900P nor GTR366Mobile; either check
            // returning true selects 15000.
            10000
        } else {
            15_000
        },
        cameraMaxReopenCount = 5
    )

    /**
     * 是否启用镜面, true镜面; false非镜面; null 自动
     */
    var isMirror: Boolean? = null

    var textureViewTransform: ITextureViewTransform? = null

}
