package com.zenretra.facesdk.temperature.handle

import com.zenretra.facesdk.temperature.bean.HandleTemperatureResult

/**
 * 模组数据适配接口
 */
interface ITemperatureProcess {

    /** 体温数据  */
    fun processTemperatureData(data: ByteArray, length: Int): HandleTemperatureResult?

    /** 启动模组数据传送的指令 */
    fun getDetectTemperatureCMD(): ByteArray

    /** 根据自动校准当前的温度 返回对应的反射率 */
    fun getReflectivityByAmbient(ambientTemperature: Float): Int? = null

}
