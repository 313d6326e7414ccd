package com.zenretra.facesdk.camera.bean

/**
 * 摄像头参数：宽、高、显示方向
 */
data class CameraParamsInfo(
    val width: Int,
    val height: Int,
    val orientation: Int
)
