/*
 * Checks that SimpleTemperatureDataProcess parses a simple module's frame only when its checksum
 * holds, and checks the Celsius and Fahrenheit converters.
 */
package com.zenretra.facesdk.temperature

import com.zenretra.facesdk.temperature.handle.SimpleTemperatureDataProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemperatureTest {
    /** A simple module's frame: A5 35, the temperature in hundredths of a degree (low, high), the sum. */
    private fun frame(hundredths: Int, sum: Int? = null): ByteArray {
        val bytes = byteArrayOf(0xA5.toByte(), 0x35, (hundredths and 0xFF).toByte(), (hundredths shr 8).toByte())
        // The checksum is the low byte of the sum of the four bytes. For 3650 (0x0E42) that is
        // 0xA5 + 0x35 + 0x42 + 0x0E = 0x12A, so the byte is 0x2A.
        return bytes + (sum ?: bytes.sum()).toByte()
    }

    @Test
    fun aSimpleModulesFrameGivesTheBodyTemperatureAndABadChecksumNone() {
        val module = SimpleTemperatureDataProcess()
        assertEquals(36.5f, module.processTemperatureData(frame(3650), 5)!!.bodyTemperature)
        // A sum byte of 0 differs from 0x2A, so no reading comes back; a frame holding only the A5
        // 35 header gives none either.
        assertNull(module.processTemperatureData(frame(3650, sum = 0), 5))
        assertNull(module.processTemperatureData(byteArrayOf(0xA5.toByte(), 0x35), 2))
    }

    @Test
    fun celsiusAndFahrenheitConvertToOneDecimal() {
        // 36.5 × 9/5 + 32 = 97.7, and (98.6 − 32) × 5/9 = 37.0.
        assertEquals(97.7f, getFahrenheitByCelsius(36.5f))
        assertEquals(37.0f, getCelsiusByFahrenheit(98.6f))
    }
}
