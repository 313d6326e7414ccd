/*
 * Detection settings: a required context and reflectivity, a default serial port, correction
 * offsets and the calibration mode.
 */
package com.zenretra.facesdk.temperature.bean

import android.content.Context

class TemperatureDetectConfig(val context: Context, var reflectivity: Int, var serialPort: String = "/dev/ttySAC3", var isPreliminaryScreening: Boolean = false){
    /**
     * 体温校准配置
     */
    var correctionValue = 0f

    /**
     * 环境温度校准配置
     */
    var ambientTemperatureCorrectionValue = 0f

    /**
     * Debug mode
     */
    var isDebug = false

    /**
     * 是否存热成像图片数据
     */
    var isSaveThermalImageData = false

    var detectMode = 1 // 自动校准为 0，手动校准为 1

    /**
     * Recomputed on every read, so it follows detectMode and is true only for 0.
     */
    val isAutomaticCalibration: Boolean
        get() = detectMode == 0

    var autoCalibrationConfig = AutoCalibrationConfig()

    var readMode = 1 // 读取模式

}
