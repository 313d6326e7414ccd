package com.zenretra.facesdk.camera.cameratype

/**
 * 闸机 二维码摄像头
 */
enum class RLZGCameraType {
    // 专用二维码摄像头
    RLZG_CAMERA_1,

    /**
     * This is ordinal 1. Unlike the other entries, it carries no camera description.
     */
    RLZG_CAMERA_2,

    // 可见光
    RLZG_CAMERA_3
}
