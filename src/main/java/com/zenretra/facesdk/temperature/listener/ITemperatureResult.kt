/*
 * Callback contract for temperature results in which only onReflectivityChange must be
 * implemented. By default, the two-argument onTemperature drops the ambient value and forwards to
 * the single-argument form, which does nothing unless overridden.
 */
package com.zenretra.facesdk.temperature.listener

import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData

interface ITemperatureResult {

    /**
     * 环境温度，体温
     * @param ambientTemperature 环境温度
     * @param bodyTemperature 体温
     */
    fun onTemperature(ambientTemperature: Float, bodyTemperature: Float) {
        onTemperature(bodyTemperature)
    }

    /**
     * 体温
     */
    fun onTemperature(bodyTemperature: Float) {}

    /**
     * 测温失败回调
     */
    fun onFailure(failureType: Int, msg: String) {}

    /**
     * 反光度变化回调
     */
    fun onReflectivityChange(reflectivity: Int)

    /**
     * 热成像数据
     */
    fun onThermalImageData(data: ThermalImageData) {}
}
