package com.zenretra.facesdk.temperature.listener

/**
 * Implementers must also provide onReflectivityChange, which is inherited without a default.
 */
interface ITemperatureDetectListener : ITemperatureResult {

    /**
     * 预警数据变化
     * @param continuousAlarmsCount 连续温度预警次数
     * @param temperature 温度值
     * @param detectTime 发生预警的时间
     */
    fun onPreliminaryScreeningInfoChange(continuousAlarmsCount: Int, temperature: Float, detectTime: Long)
}
