/*
 * Mutable pair of an integer body temperature state and the temperature value.
 */
package com.zenretra.facesdk.temperature.bean

data class TemperatureDetectResult(var bodyTemperatureState: Int, var bodyTemperature: Float)
