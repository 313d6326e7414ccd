/*
 * Decodes short reply frames from a temperature module. A frame whose first two bytes match the
 * header either answers a pending module-presence probe or is parsed into corrected body and
 * ambient temperatures. startDetectModule arms the probe: it stores a callback, sets the waiting
 * flag and posts a 2-second timeout. Whichever comes first, the next matching frame or the
 * timeout, clears the flag and fires the callback. Any other header, or an exception, yields a
 * result of -1.
 */
package com.zenretra.facesdk.temperature.handle

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.temperature.bean.HandleTemperatureResult
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

class CSTemperatureDataProcess(private val temperatureHelperConfig: TemperatureDetectConfig? = null) : ITemperatureProcess {

    private var detectModuleResult: ((exist: Boolean) -> Unit)? = null
    private var mWaitDetectModuleResponse = false

    override fun processTemperatureData(data: ByteArray, length: Int): HandleTemperatureResult? {
        try {
            if (FaceSdkApplication.instance().config.isDebug) {
                logInfo("数据 ------- ${data.toList().subList(0, length)}")
            }
            // Only the header bytes are checked here, so a frame shorter than 8 bytes passes this
            // check but throws inside the parse and ends as the -1 result.
            if (length < 2) {
                logInfo("体温数据长度错误: $length")
                return null
            }
            val header1 = data[0]
            val header2 = data[1]
            if (header1 == 0xA5.toByte() && header2 == 0x56.toByte()) {
                // While a presence probe is pending, the first matching frame is taken as its
                // answer and yields no temperature.
                if (mWaitDetectModuleResponse) {
                    mWaitDetectModuleResponse = false
                    HandlerThreadHelper.getInstance().removeCallback(mDetectModuleTimeoutRunnable)
                    callbackModuleState(exist = true)
                    return null
                }
                return handleSimpleTemperature(data.copyOf(length))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            e.sysPrint()
        }
        return HandleTemperatureResult(-1f)
    }

    private fun handleSimpleTemperature(data: ByteArray): HandleTemperatureResult {
        // Each value is a little-endian 16-bit count in hundredths with the high byte signed, e.g.
        // bytes 0x7C, 0x0E give 124 + 14*256 = 3708, i.e. 37.08.
        var ambientTemperature = (1f * ((data[2].toInt() and 0xFF) + data[3] * 256)) / 100
        val objectTemperature = (1f * ((data[4].toInt() and 0xFF) + (data[5] * 256))) / 100
        val bodyTemperature = (1f * ((data[6].toInt() and 0xFF) + (data[7] * 256))) / 100
        var ambientTemperatureCorrectionValue = 0f
        var correctionValue = 0f
        temperatureHelperConfig?.let {
            ambientTemperatureCorrectionValue = it.ambientTemperatureCorrectionValue
            correctionValue = it.correctionValue
        }
        logInfo(
            "温度 -----" + " 体温：" + bodyTemperature + "  环境温度：" + ambientTemperature + "  物体温度：" + objectTemperature +
                    "  环境温度校准值: " + ambientTemperatureCorrectionValue + " 体温校准值: " + correctionValue,
            "BodyTemperatureHelper"
        )
        ambientTemperature = ambientTemperature.add(ambientTemperatureCorrectionValue)
        // Body temperature gets the body correction and is rounded to one decimal, ambient gets
        // only its own correction and no rounding, and object temperature is only logged.
        val result = bodyTemperature.add(correctionValue).round(1)
        return HandleTemperatureResult(result, ambientTemperature)
    }

    override fun getDetectTemperatureCMD(): ByteArray {
        return byteArrayOf(0xa5.toByte(), 0x58.toByte(), 0x01.toByte(), 0xfb.toByte())
    }

    private val mDetectModuleTimeoutRunnable = Runnable {
        mWaitDetectModuleResponse = false
        callbackModuleState(exist = false)
    }

    fun startDetectModule(detectResult: (exist: Boolean) -> Unit) {
        this.detectModuleResult = detectResult
        this.mWaitDetectModuleResponse = true
        HandlerThreadHelper.getInstance().postDelayed(2000, mDetectModuleTimeoutRunnable)
    }

    /**
     * Clearing the callback after invoking it makes a second invocation do nothing.
     */
    private fun callbackModuleState(exist: Boolean) {
        detectModuleResult?.invoke(exist)
        detectModuleResult = null
    }
}
