/*
 * Assembles full thermal frames from serial chunks and turns each one into a body temperature and
 * an ambient temperature. processTemperatureData picks an assembler by sensor type. The 90641 path
 * takes whole 392-byte frames at most once per 200 ms, and the other path collects chunks that
 * follow a four-byte header until it has 1544 bytes. A completed buffer goes through
 * calculateTemperature, then through jump filters and calibration offsets, and is cleared
 * afterwards. getReflectivityByAmbient separately maps ambient drift to a reflectivity setting.
 */
package com.zenretra.facesdk.temperature.handle

import android.os.SystemClock
import com.zenretra.facesdk.ext.add
import com.zenretra.facesdk.ext.round
import com.zenretra.facesdk.ext.subtract
import com.zenretra.facesdk.temperature.bean.HandleTemperatureResult
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.temperature.thermalimaging.ThermalImagingDataHelper
import com.zenretra.facesdk.utils.is90621
import com.zenretra.facesdk.utils.is90641
import com.zenretra.facesdk.utils.log.logInfo
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 业务层处理完成的但数据
 */
class CompleteTemperatureDataProcess(
    private val temperatureHelperConfig: TemperatureDetectConfig
) : ITemperatureProcess {

    companion object {
        /** 最大值过滤温度上限 */
        private const val MAX_TEMPERATURE_FILTER: Float = 45.0f

        /** 预筛模式最大值过滤温度上限  */
        private const val MAX_TEMPERATURE_FILTER_PRELIMINARY_SCREENING: Float = 80.0F

        /** 体温帧的数据包头  */
        private const val BODY_TEMPERATURE_FRAME_HEADER: Byte = 90

        /** 室温和反射率温差值 */
        private const val REFLECTIVITY_TEMPERATURE_DIFF: Float = 63.48F

        /** 自动校准 室温方式  需要反射率值差上一次标定温度值 */
        private const val AUXILIARY_MODE_CALIBRATION_TEMPERATURE_DIFF: Float = 3.0F

        /** 自动校准 实时模式  需要反射率值差上一次标定温度值 */
        private const val CALIBRATION_TEMPERATURE_DIFF: Float = 0.5F

        /**
         * Subtracted from the probe's ambient reading, after the ambient correction and before the
         * body correction are added, to give the reported ambient temperature.
         */
        private const val REAL_AMBIENT_TEMPERATURE_DIFF: Float = 9.18F
    }

    override fun getDetectTemperatureCMD(): ByteArray {
        return byteArrayOf(0xA5.toByte(), 53.toByte(), 2.toByte(), 220.toByte())
    }

    private var mBodyTemperatureData = mutableListOf<Byte>()

    private var mNonFrameHeaderCount = 0

    /** 根据帧头过滤数据 */
    private fun handle90640With90621(data: ByteArray, length: Int): Boolean {
        // A chunk starting with 90, 90, 2, 6 begins a new frame and discards any partially
        // buffered one.
        if (data.getOrNull(0) == BODY_TEMPERATURE_FRAME_HEADER && data[1] == BODY_TEMPERATURE_FRAME_HEADER && data[2] == 0x02.toByte() && data[3] == 0x06.toByte()) {
            mBodyTemperatureData.clear()
            mNonFrameHeaderCount = 0
        } else {
            mNonFrameHeaderCount++
            logInfo("非帧头数量 ----- $mNonFrameHeaderCount")
            // After 40 header-less chunks in a row, later chunks are dropped until a header
            // arrives.
            if (mNonFrameHeaderCount >= 40) {
                mNonFrameHeaderCount = 40
                return false
            }
        }
        logInfo("测试 ------- $length  ${data.toList()}")
        // Takes only what still fits. For example, with 1500 bytes buffered, a 100-byte chunk adds
        // 44 and completes the 1544-byte frame, and the rest of the chunk is dropped.
        val finalLength = min(temperatureDataLength - mBodyTemperatureData.size, length)
        mBodyTemperatureData.addAll(data.toList().subList(0, finalLength))
        logInfo("数据 ------- ${mBodyTemperatureData.size}  $mBodyTemperatureData")
        return mBodyTemperatureData.size == temperatureDataLength
    }

    private var m90641LastHandleDataTime = 0L

    /** 90641 以 200ms 的间隔接收数据 */
    private fun handle90641(data: ByteArray, length: Int): Boolean {
        // A frame is accepted only if it is exactly 392 bytes and at least 200 ms have passed
        // since the last accepted frame; rejected frames leave the timestamp unchanged.
        if (m90641LastHandleDataTime == 0L || (SystemClock.elapsedRealtime() - m90641LastHandleDataTime) >= 200) {
            if (length != temperatureDataLength) return false
            m90641LastHandleDataTime = SystemClock.elapsedRealtime()
            mBodyTemperatureData.addAll(data.toList().subList(0, length))
            return true
        }
        return false
    }

    override fun processTemperatureData(data: ByteArray, length: Int): HandleTemperatureResult? {
        //数据处理
        val dataCompleted = if (is90641()) handle90641(data, length) else handle90640With90621(data, length)
        if (!dataCompleted) return null
        val result = handleBodyTemperatureData()
        mBodyTemperatureData.clear()
        return result
    }

    override fun getReflectivityByAmbient(ambientTemperature: Float): Int? {
        val autoCalibrationDiff = temperatureHelperConfig.autoCalibrationConfig.autoCalibrationTemperatureDiff
        // A configured difference of -1 turns automatic calibration off, and any other value of
        // zero or below falls back to 0.5 degrees.
        if (autoCalibrationDiff == -1f) {
            return null
        }
        logInfo("自动校准 --- $autoCalibrationDiff")
        val diff = if (autoCalibrationDiff <= 0) CALIBRATION_TEMPERATURE_DIFF else autoCalibrationDiff
        if (abs(ambientTemperature - mLastCalibrationTemperature) >= diff) {
            val temperatureDiff = if (diff == AUXILIARY_MODE_CALIBRATION_TEMPERATURE_DIFF) CALIBRATION_TEMPERATURE_DIFF else diff
            var reflectivity = run {
                // The result is ambient plus 63.48, rounded, then shifted 3 down at or below 23
                // and 3 up at or above 32, then clamped to 10..99. For example, 25 gives 88, 20
                // gives 80, and 36 gives 102, which is clamped to 99.
                var result = (REFLECTIVITY_TEMPERATURE_DIFF + ambientTemperature).roundToInt()
                // 根据环境温度再补偿一档反射率
                result = when {
                    ambientTemperature <= 23f -> result - 3
                    ambientTemperature >= 32f -> result + 3
                    else -> result
                }
                if (result < 10) {
                    10
                } else if (result > 99) {
                    99
                } else result
            }
            logInfo("自动校准改变反射率 ----- $temperatureDiff  $reflectivity")
            mLastCalibrationTemperature = ambientTemperature
            return reflectivity
        }
        return null
    }

    private var mLastCalibrationTemperature = 0f

    private var mTemperatureErrorCount = 0
    private var mRTErrorCount = 0

    private var mLastTemperature = 0f
    private var mRTLastTemperature = 0f

    private var mThermalImagingDataHelper: ThermalImagingDataHelper? = null

    /** 处理数据 */
    private fun handleBodyTemperatureData(): HandleTemperatureResult? {
        //取出
        val maxTemper = calculateTemperature()
        if (is90641()) {
            // For the 90641, a reading more than 0.6 away from the last accepted one is dropped up
            // to 3 times in a row, and the fourth such reading becomes the new reference.
            if (mLastTemperature != 0f && (abs((maxTemper - mLastTemperature)) > 0.6f) && mTemperatureErrorCount < 3) {
                mTemperatureErrorCount++
                logInfo("体温错误：$maxTemper")
                return null
            } else {
                mTemperatureErrorCount = 0
                mLastTemperature = maxTemper
            }
        }
        // Ambient is the little-endian count in the 4th- and 3rd-to-last bytes, in hundredths. A
        // reading above 100 rejects the frame.
        var ambientTemperature = (1f * (mBodyTemperatureData[temperatureDataLength - 3] * 256 + (mBodyTemperatureData[temperatureDataLength - 4].toInt() and 0xFF))) / 100
        if (ambientTemperature > 100f) {
            logInfo("室温错误：$ambientTemperature 体温：$maxTemper")
            return null
        }
        //过滤室温跳变
        if (is90641()) {
            // An ambient jump of more than 0.5 is replaced by the last accepted value for up to 10
            // frames, and the 11th is taken as the new reference.
            if (mRTLastTemperature == 0f || (abs(ambientTemperature - mRTLastTemperature) <= 0.5f)) {
                mRTErrorCount = 0
                mRTLastTemperature = ambientTemperature
            } else if (mRTErrorCount < 10) {
                mRTErrorCount++
                ambientTemperature = mRTLastTemperature
            } else {
                mRTErrorCount = 0
                mRTLastTemperature = ambientTemperature
            }
        }
        val correctionValue = temperatureHelperConfig.correctionValue
        // For example, a probe ambient of 30.00 with ambient correction 0.1 and body correction
        // 0.3 gives 30.0 + 0.1 - 9.18 + 0.3 = 21.22.
        val realAmbientTemperature = ambientTemperature.add(temperatureHelperConfig.ambientTemperatureCorrectionValue)
            .subtract(REAL_AMBIENT_TEMPERATURE_DIFF)
            .add(correctionValue)
        logInfo(
            "体温 过滤掉 ${getFilterValue()} 后的最大值 $maxTemper   探头室温: $ambientTemperature  " +
                    "环境温度校准值: ${temperatureHelperConfig.ambientTemperatureCorrectionValue} 体温校准值: $correctionValue",
            "BodyTemperatureHelper"
        )
        // The body result adds both corrections, e.g. 36.2 + 0.3 + 0.1 rounds to 36.6.
        var temperature = maxTemper.add(correctionValue)
        temperature = temperature.add(temperatureHelperConfig.ambientTemperatureCorrectionValue).round(1)
        return HandleTemperatureResult(
            bodyTemperature = temperature,
            ambientTemperature = realAmbientTemperature,
            thermalImageData = mThermalImagingDataHelper?.getThermalImagingData()
        )
    }

    private fun calculateTemperature(): Float {
        val filterValue = getFilterValue()
        // A fresh helper per frame means the result carries only this frame's pixels; when saving
        // is off the field is left as it was.
        if (temperatureHelperConfig.isSaveThermalImageData) {
            mThermalImagingDataHelper = ThermalImagingDataHelper()
        }
        var temperatureArrayMax = -1f
        var temperatureArrayMax2 = -1f
        var temperatureArrayMax3 = -1f
        //计算数据最大值
        var value = 0f
        //跳过前面的帧头数据
        for (i in 4 until temperatureDataLength - 4 step 2) {
            value = (1f * ((mBodyTemperatureData[i].toInt() and 0xFF) + 256 * mBodyTemperatureData[i + 1])) / 100
            // Only values above 0 and below the ceiling count; they feed the three largest
            // distinct values, and repeats of a held value are ignored. Other values are stored as
            // -1.
            if (value < filterValue && value > 0) {
                mThermalImagingDataHelper?.saveThermalImagingData(value)
                if (value >= temperatureArrayMax) {
                    if (value != temperatureArrayMax) {
                        temperatureArrayMax3 = temperatureArrayMax2
                        temperatureArrayMax2 = temperatureArrayMax
                        temperatureArrayMax = value
                    }
                } else if (value >= temperatureArrayMax2) {
                    if (value != temperatureArrayMax2) {
                        temperatureArrayMax3 = temperatureArrayMax2
                        temperatureArrayMax2 = value
                    }
                } else if (value > temperatureArrayMax3) {
                    temperatureArrayMax3 = value
                }
            } else { //无效数据
                mThermalImagingDataHelper?.saveThermalImagingData(-1f)
            }
        }
        //90621 和 90641 取第二大值
        if (is90621() || is90641()) {
            temperatureArrayMax3 = temperatureArrayMax2
        }
        // When there are fewer distinct values, the next largest one found is used; with no valid
        // pixel at all, the filter ceiling itself is returned.
        if (temperatureArrayMax3 == -1f) {
            temperatureArrayMax3 = if (temperatureArrayMax2 == -1f) {
                if (temperatureArrayMax != -1f) {
                    temperatureArrayMax
                } else {
                    filterValue
                }
            } else {
                temperatureArrayMax2
            }
        }
        return temperatureArrayMax3
    }

    //体温过滤值     是否保存热敏图片数据   是否预筛    最大值过滤温度上限
    private fun getFilterValue() = if (temperatureHelperConfig.isSaveThermalImageData) 1000f
    else {
        if (temperatureHelperConfig.isPreliminaryScreening) MAX_TEMPERATURE_FILTER_PRELIMINARY_SCREENING else MAX_TEMPERATURE_FILTER
    }

    private val temperatureDataLength = if (is90641()) 8 * 49 else 8 * 193
}
