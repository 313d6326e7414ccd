package com.zenretra.facesdk.camera.bean

enum class DeviceCameraType {
    /**
     * Ordinals follow declaration order, so inserting an entry before existing ones shifts their
     * values.
     */
    UNKNOWN,
    // 双mipi摄像头(对应 FACE_ENGINE_TYPE_RK)
    DOUBLE_MIPI,

    //一个mipi摄像头, 一个USB摄像头
    // 可识别USB1: U-Face6532
    MIPI_USB_1,

    // 可识别USB2: 2.0版本 U-face5932  U-face5933
    MIPI_USB_2,

    // 一个mipi摄像头, 一个USB摄像头
    // 横屏, mipi摄像头在右边
    MIPI_LANDSCAPE,

    // 双USB摄像头, U-Face5966
    DOUBLE_USB_SVS,

    // 双USB摄像头, 1.0自制横屏
    DOUBLE_USB_TW_LANDSCAPE,

    // 双USB摄像头, 面板机(对应 FACE_ENGINE_TYPE_TW)
    DOUBLE_USB_TW,

    // 双USB摄像头,I2C 控制摄像头开关, 2.0自制横屏
    DOUBLE_USB_TW_LANDSCAPE_i2C
}
