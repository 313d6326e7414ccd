/*
 * Parses five-byte frames from a serial temperature sensor into a corrected body temperature, and
 * also serves as a presence probe for the module. startDetectModule arms a waiting flag and a
 * two-second timeout. While the flag is armed, the next frame that passes the checksum in
 * processTemperatureData is taken as proof the module exists: it cancels the timeout and reports
 * true. Other frames are converted and offset by the config's correction values, and both offsets
 * are zero when no config is given.
 */
package com.zenretra.facesdk.temperature.handle

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.temperature.bean.HandleTemperatureResult
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

/**
 * 常用温度处理类
 */
class SimpleTemperatureDataProcess(private val temperatureHelperConfig: TemperatureDetectConfig? = null) :
    ITemperatureProcess {

    override fun getDetectTemperatureCMD(): ByteArray = byteArrayOf(0xa5.toByte(), 0x35, 0x03, 0x00)

    /**
     * Set by startDetectModule and cleared by callbackModuleState after one call, so at most one
     * result is delivered each time detection is started.
     */
    private var detectModuleResult: ((Boolean) -> Unit)? = null

    private var mWaitDetectModuleResponse = false

    override fun processTemperatureData(data: ByteArray, length: Int): HandleTemperatureResult? {
        try {
            if (FaceSdkApplication.instance().config.isDebug) logInfo("数据 ------- " + data.toList().subList(0, length))
            if (data.size < 5) {
                logInfo("体温数据长度错误: ${data.size}")
                return null
            }
            val b0 = data[0]
            val b1 = data[1]
            val b2 = data[2]
            val b3 = data[3]
            val b4 = data[4]
            // Adding two Bytes yields a signed Int, and only its low 8 bits are compared, which
            // equals the unsigned sum mod 256; for example, bytes 1, 2, 3, 4 need b4 = 10.
            val checkNum = b0 + b1 + b2 + b3
            val temperatureCheck = b4.toInt() and 0xFF
            if (checkNum and 0xFF != temperatureCheck) {
                logError("校验数错误：正确的校验数:$temperatureCheck 计算出来的校验数：${checkNum and 0xFF}")
                return null
            }

            // 温度模块存在
            if (mWaitDetectModuleResponse) {
                mWaitDetectModuleResponse = false
                HandlerThreadHelper.getInstance().removeCallback(mDetectModuleTimeoutRunnable)
                callbackModuleState(true)
                return null
            }
            // 温度（℃） = (低字节 + 高字节 * 256) / 100
            val bodyTemp = ((b2.toInt() and 0xFF) + b3 * 256) / 100f
            val ambientTemperatureCorrectionValue: Float
            val correctionValue: Float
            if (temperatureHelperConfig != null) {
                ambientTemperatureCorrectionValue = temperatureHelperConfig.ambientTemperatureCorrectionValue
                correctionValue = temperatureHelperConfig.correctionValue
            } else {
                ambientTemperatureCorrectionValue = 0f
                correctionValue = 0f
            }
            logInfo("温度 体温： $bodyTemp  环境温度校准值: $ambientTemperatureCorrectionValue 体温校准值: $correctionValue", tag = "BodyTemperatureHelper")

            // The body correction is added first, then the ambient correction, and round(1) is
            // applied to the sum.
            val result = bodyTemp.add(correctionValue).add(ambientTemperatureCorrectionValue).round(1)
            return HandleTemperatureResult(result)

        } catch (e: Exception) {
            e.printStackTrace()
            e.sysPrint()
            // Any exception, including subList failing when length exceeds data.size, yields a
            // result of -1 rather than null.
            return HandleTemperatureResult(-1f)
        }
    }

    /**
     * 开始检测，模块会返回对应的处理结果，该方法用于检测是否存在对应的温度模块
     */
    fun startDetectModule(detectResult: (Boolean) -> Unit) {
        this.detectModuleResult = detectResult
        mWaitDetectModuleResponse = true
        HandlerThreadHelper.getInstance().postDelayed(2_000, mDetectModuleTimeoutRunnable)
    }

    private val mDetectModuleTimeoutRunnable = Runnable {
        callbackModuleState(false)
    }

    private fun callbackModuleState(isExist: Boolean) {
        detectModuleResult?.invoke(isExist)
        detectModuleResult = null
    }

}
