package com.zenretra.facesdk.temperature

import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.ext.subtract
import com.zenretra.facesdk.temperature.module.TemperatureModule

// provide external API

/**
 * Converts a temperature in Celsius to Fahrenheit.
 *
 * @param celsius The temperature in Celsius.
 * @return The temperature in Fahrenheit.
 */
fun getFahrenheitByCelsius(celsius: Float): Float {
    // Example: 36.5 gives 36.5 × 1.8 + 32 = 97.7, then round(…, 1).
    return (celsius * 1.8f).add(32f).round(1)
}

/**
 * Converts a temperature in Fahrenheit to Celsius.
 *
 * @param fahrenheit The temperature in Fahrenheit.
 * @return The temperature in Celsius.
 */
fun getCelsiusByFahrenheit(fahrenheit: Float): Float {
    // Example: 98.6 gives (98.6 − 32) / 1.8 = 37.0, then round(…, 1).
    return (fahrenheit.subtract(32f) / 1.8f).round(1)
}

/**
 * Get an object of current temperature module.
 *
 * @return Current temperature module.
 */
fun getTemperatureModule(): TemperatureModule {
    // Reads the helper on every call, so a module switch shows up in the next call.
    return TemperatureHelper.currentTemperatureModule
}
