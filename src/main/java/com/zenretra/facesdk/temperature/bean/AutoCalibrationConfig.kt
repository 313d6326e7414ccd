/*
 * Holds the interval and temperature offset used by automatic calibration mode.
 */
package com.zenretra.facesdk.temperature.bean

class AutoCalibrationConfig {
    /**
     * 自动校准模式下，检测间隔
     */
    var autoCorrectionInterval = 60000L

    /**
     * 自动校准模式下，自动校准值，ie.监测到平均体温后，会在监测到的平均体温上加上该值重新显示
     */
    var autoCalibrationTemperatureDiff = 0.5f
}
