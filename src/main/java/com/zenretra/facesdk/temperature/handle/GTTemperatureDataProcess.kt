/*
 * Decodes reply frames from a temperature module into a corrected body temperature. A frame needs
 * at least 5 bytes and must start with A5 55, optionally after one stray leading byte; the two
 * bytes after the header hold the reading. Any other header, or an exception, gives a result of
 * -1, and no ambient temperature is reported.
 */
package com.zenretra.facesdk.temperature.handle

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.temperature.bean.HandleTemperatureResult
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

class GTTemperatureDataProcess(private val temperatureHelperConfig: TemperatureDetectConfig? = null) : ITemperatureProcess {

    override fun processTemperatureData(data: ByteArray, length: Int): HandleTemperatureResult? {
        try {
            if (FaceSdkApplication.instance().config.isDebug) {
                logInfo("数据 ------- ${data.toList().subList(0, length)}")
            }
            // The size check is applied to the whole array, not to length.
            if (data.size < 5) {
                logInfo("体温数据长度错误: ${data.size}")
                return null
            }
            var header1 = data[0].toInt() and 0xFF
            var header2 = data[1].toInt() and 0xFF
            var dataIndex = 0
            // One stray byte before the header is tolerated by shifting all later reads one
            // position right.
            if (header1 != 0xA5 && header2 == 0xA5) {
                dataIndex = 1
                header1 = header2
                header2 = data[2].toInt() and 0xFF
            }
            if (header1 == 0xA5 && header2 == 0x55) {
                // Both bytes are read unsigned, little-endian, in hundredths: 0x7C, 0x0E give
                // 3708, i.e. 37.08.
                val objectTemperature = (1f * ((data[2 + dataIndex].toInt() and 0xFF) + ((data[3 + dataIndex].toInt() and 0xFF) shl 8))) / 100
                val ambientTemperatureCorrectionValue: Float
                val correctionValue: Float
                if (temperatureHelperConfig != null) {
                    ambientTemperatureCorrectionValue = temperatureHelperConfig.ambientTemperatureCorrectionValue
                    correctionValue = temperatureHelperConfig.correctionValue
                } else {
                    ambientTemperatureCorrectionValue = 0f
                    correctionValue = 0f
                }
                logInfo(
                    "温度 体温： $objectTemperature  环境温度校准值: $ambientTemperatureCorrectionValue 体温校准值: $correctionValue",
                    "BodyTemperatureHelper"
                )
                // Both the body and ambient corrections are added before rounding to one decimal,
                // e.g. 36.52 + 0.3 + 0.1 gives 36.9.
                val result = objectTemperature.add(correctionValue).add(ambientTemperatureCorrectionValue).round(1)
                return HandleTemperatureResult(result)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            e.sysPrint()
        }
        return HandleTemperatureResult(-1f)
    }

    override fun getDetectTemperatureCMD(): ByteArray {
        return byteArrayOf(0xA5.toByte(), 0x55.toByte(), 0x01.toByte(), 0xfb.toByte())
    }

    fun getInitCMD(): ByteArray {
        // Returns the fixed string's bytes in UTF-8, Kotlin's default for toByteArray.
        return "UART_XIEYI_MYL".toByteArray()
    }
}
