/*
 * Bundles detection settings and screening state with body temperature pass limits and pass/fail
 * flags.
 */
package com.zenretra.facesdk.temperature.bean

class TemperatureConfig(var temperatureDetectConfig: TemperatureDetectConfig, var preliminaryScreeningInfo: PreliminaryScreeningInfo) {
    /**
     * 最小正常体温
     */
    internal var minBodyTemperature = 32f

    /**
     * Public upper bound, unlike the internal lower bound of 32.
     */
    var maxBodyTemperature = 37.5f

    /**
     * 是否低温也允许放行
     */
    var isLowTemperatureCanPass = false

    var isDebug = false

    /**
     * 体温未检测到的处理（false: 放行 true: 不放行）
     */
    var isNoMeasureFailed = false
}
