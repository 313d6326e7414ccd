/*
 * Carries a body temperature plus ambient temperature and thermal image data that default to null.
 */
package com.zenretra.facesdk.temperature.bean

import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData

data class HandleTemperatureResult(
        val bodyTemperature: Float,
        val ambientTemperature: Float? = null,
        val thermalImageData: ThermalImageData? = null
)
