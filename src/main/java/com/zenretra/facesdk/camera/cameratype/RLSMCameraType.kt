package com.zenretra.facesdk.camera.cameratype

/**
 * 三门 二维码摄像头
 */
enum class RLSMCameraType {
    // 可见光
    QR_CODE_CAMERA_1,

    // 专用二维码摄像头
    QR_CODE_CAMERA_SENSE,

    // 可见光
    QR_CODE_CAMERA_3
}
