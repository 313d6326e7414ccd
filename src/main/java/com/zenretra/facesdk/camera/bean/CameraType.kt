/*
 * Lists camera kinds: visible light, infrared, USB QR-code, gate visible-light.
 */
package com.zenretra.facesdk.camera.bean

/**
 * 摄像头类型
 */
enum class CameraType {
    CAMERA_TYPE_VL, //0
    CAMERA_TYPE_IR, //1
    CAMERA_TYPE_USB_QR_CODE, //2
    CAMERA_TYPE_GATE_VL //3   闸机
}
