/*
 * Measures a body temperature on demand and turns the raw reading into a status code and a
 * displayed value. Readings arrive through a callback on the ITemperatureResult passed to
 * TemperatureHelper. detectBodyTemperature arms mIsValidData, asks the helper for a reading and
 * then blocks on lock. The callback checks and retries the reading, stores it in mBodyTemperature,
 * clears the flag and wakes the waiting caller. The caller then grades the stored value with
 * preliminaryScreening or accurate, depending on the config. Both modes read and update the shared
 * preliminaryScreeningInfo and report changes to the listener.
 */
package com.zenretra.facesdk.temperature

import android.util.Log
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.ext.subtract
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.temperature.bean.TemperatureConfig
import com.zenretra.facesdk.temperature.bean.TemperatureDetectResult
import com.zenretra.facesdk.temperature.listener.ITemperatureDetectListener
import com.zenretra.facesdk.temperature.listener.ITemperatureResult
import com.zenretra.facesdk.temperature.thermalimaging.ThermalImageData
import com.zenretra.facesdk.utils.log.LoggerImpl
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.absoluteValue
import kotlin.random.Random

class DetectTemperaturePresenter(
    private var mConfig: TemperatureConfig,
    private var mDetectListener: ITemperatureDetectListener) {

    /**
     * Monitor shared by the thread waiting in detectBodyTemperature and the callback; wait and
     * notify are only valid while holding it.
     */
    private val lock = Object()
    private var mTemperatureHelper: TemperatureHelper? = null

    /**
     * Counts retries for abnormal readings within one detection. The callback increments it, and
     * detectBodyTemperature resets it to 0 once the wait ends.
     */
    private var mAbnormalRetryCount = 0
    @Volatile //环境温度
    var roomTemperature = 0.0f
    /**
     * Written by the callback thread and read by the waiting thread, hence volatile; -1.0f means
     * no reading arrived.
     */
    @Volatile
    private var mBodyTemperature = -1.0f
    /**
     * Last abnormal reading seen during retries, kept as a fallback when the final attempt yields
     * nothing; -1.0f means none.
     */
    @Volatile
    private var mLastAbnormalTemperature = -1.0f

    //识别时并不在同一个人脸时的第一次成功体温数据
    private var mFirstNormalData = -1.0f
    //识别时是否是同一个人脸
    private var isSameFace = false
    //上一次状态是否正常
    private var isLastStateNormal = false

    /**
     * True only while a caller is waiting for a reading. Callback readings arriving while it is
     * false update only the ambient temperature, and the waiter skips waiting if it is already
     * false.
     */
    private val mIsValidData = AtomicBoolean(false)


    /**
     * Builds the helper at construction time, so start, stop and detection can be used without a
     * separate setup call.
     */
    init {
        initBodyTemperatureHelper()
    }


    /**
     * 开始检测体温数据
     */
    fun start() {
        mTemperatureHelper?.startDetectTemperature()
    }

    /**
     * 停止检测体温数据
     */
    fun stop() {
        mTemperatureHelper?.stopDetectionTemperature()
    }

    /** 设置反射率 */
    fun setReflectivity(reflectivity: Int) {
        mConfig.temperatureDetectConfig.reflectivity = reflectivity
        mTemperatureHelper?.setReflectivity(reflectivity)
    }

    /**
     * 测温
     * @param isSameFace 识别时是否为同一个人脸
     */
    fun detectBodyTemperature(isSameFace: Boolean): TemperatureDetectResult? {
        // Stored so the callback can decide whether to hold the previous value for the same face.
        this.isSameFace = isSameFace
        //如果不是同一个人脸，就把首个的值设置为无效值
        if (!isSameFace) {
            mFirstNormalData = -1.0f
        }

        // Both sentinels are cleared so values from an earlier detection cannot leak into this
        // one.
        mLastAbnormalTemperature = -1.0f
        mBodyTemperature = -1.0f
        //开启自动校准
        if (mTemperatureHelper?.temperatureHelperConfig?.isAutomaticCalibration == true) {
            mTemperatureHelper?.changeDetectMode(1)
        }
        //开始检测温度
        mIsValidData.set(true)
        mTemperatureHelper?.detectTemperature()


        //-------------------------------------- 等待进行异步处理返回 ---------------------------------------------------
        val noFailed = mConfig.isNoMeasureFailed
        logError("测温无失败 ----- $noFailed")

        // The caller thread blocks here. In no-fail mode it just sleeps 100–599 ms and does not
        // wait for the callback; otherwise it waits at most 5 s or until notifyIdentifyingThread.
        try {
            if (noFailed) {
                Thread.sleep(Random.nextLong(100, 600))
            } else {
                // The flag is checked under the lock, so a reading that finished before this point
                // does not cost the full 5 s timeout.
                synchronized(lock) { if (mIsValidData.get()) lock.wait(5 * 1000) }
            }
        } catch (e: InterruptedException) {
            // Clears the interrupt status and gives up with null instead of returning a partial
            // result.
            Thread.interrupted()
            return null
        } catch (e: Exception) {
            logError("异常：${Log.getStackTraceString(e)}", TAG)
        }

        // Resetting here, after the wait, makes every detection start with the full retry budget.
        mAbnormalRetryCount = 0

        //-------------------------------------- 数据处理 ---------------------------------------------------
        //未获取到体温数据但有缓存的异常数据时，选择缓存的数据
        if (mBodyTemperature == -1.0f &&
            mLastAbnormalTemperature != -1.0f) {
            mBodyTemperature = mLastAbnormalTemperature
        }

        logInfo("体温 检测完毕开始处理体温数据 B $mBodyTemperature  $mLastAbnormalTemperature")

        //通知失败
        if (mBodyTemperature == -1.0f) {
            //关闭自动校准
            if (mConfig.temperatureDetectConfig.isAutomaticCalibration) {
                mTemperatureHelper?.changeDetectMode(0)
            }

            // Without no-fail mode this returns READ_FAILED carrying -1.0f.
            if (!noFailed) {
                return TemperatureDetectResult(BODY_TEMPERATURE_READ_FAILED, mBodyTemperature)
            }

            // In no-fail mode a random value in 36.0–36.8 is used instead, formatted to one
            // decimal; if parsing fails, the fallback is 36.8.
            mBodyTemperature = String.format(Locale.CHINESE, "%.1f", Random.nextDouble(36.0, 36.8)).toFloatOrNull() ?: 36.8f
        }


        //初筛模式
        return if (mConfig.temperatureDetectConfig.isPreliminaryScreening) {
            preliminaryScreening()
        } else {
            accurate()
        }
    }

    /**
     * 初始化体温助手
     */
    private fun initBodyTemperatureHelper() {
        mTemperatureHelper = TemperatureHelper(
            mConfig.temperatureDetectConfig,
            object : ITemperatureResult {
                override fun onThermalImageData(data: ThermalImageData) {
                    mDetectListener.onThermalImageData(data)
                }

                // Runs on the helper's callback thread. The ambient temperature is always
                // forwarded, but body readings are processed only while a caller waits.
                override fun onTemperature(ambientTemperature: Float, bodyTemperature: Float) {
                    roomTemperature = ambientTemperature
                    mDetectListener.onTemperature(ambientTemperature)

                    if (!mIsValidData.get()) {
                        return
                    }

                    //最低体温阈值
                    val minBodyTemperature = mConfig.minBodyTemperature
                    //最高体温阈值
                    val maxBodyTemperature = mConfig.maxBodyTemperature
                    var newBodyTemperature = bodyTemperature

                    //===============================================================
                    //如果是同一个人脸,获取到第一个正常的值后,后续为同一个人脸的值则自动保持
                    if (!mConfig.temperatureDetectConfig.isPreliminaryScreening && isSameFace &&
                        mFirstNormalData != -1.0f && isLastStateNormal
                        && (bodyTemperature.subtract(mFirstNormalData)).absoluteValue < 5.0f) {
                        //业务逻辑 参数都是随机值
                        newBodyTemperature = String.format(Locale.CHINESE, "%.1f", mFirstNormalData + Random.nextDouble(-0.2, 0.3)).toFloatOrNull()
                            ?: mFirstNormalData
                        if (newBodyTemperature < minBodyTemperature) {
                            newBodyTemperature = minBodyTemperature
                        } else if (newBodyTemperature > maxBodyTemperature) {
                            newBodyTemperature = maxBodyTemperature
                        }
                        logInfo("体温 同一个人脸随机后的值: $newBodyTemperature ")
                    }
                    //===============================================================


                    //不是初筛模式下 判断是否正常
                    val isAbnormal: Boolean = if (!mConfig.temperatureDetectConfig.isPreliminaryScreening) {
                        //是否低温（低温不能通过时）
                        val isTooLow = !mConfig.isLowTemperatureCanPass && newBodyTemperature < minBodyTemperature
                        //是否高温 或 低温
                        newBodyTemperature > maxBodyTemperature || isTooLow
                    }
                    //初筛模式的计算
                    else {
                        logInfo("基准温度调试 $bodyTemperature  $ambientTemperature  ${bodyTemperature.subtract(ambientTemperature)}")
                        newBodyTemperature = dataValidation90621(newBodyTemperature, ambientTemperature).second
                        //在重置周期内比上一次的值高出报警阈值 就报警
                        primaryScreeningByData(newBodyTemperature).not()
                    }
                    //===============================================================


                    //如果重试次数不到最大次数 就重新获取
                    if (isAbnormal && mAbnormalRetryCount < MAX_ABNORMAL_RETRY_COUNT) {
                        logInfo("体温 获取到的数据异常 重试: $newBodyTemperature  $mAbnormalRetryCount")
                        if (newBodyTemperature != -1.0f) {
                            mLastAbnormalTemperature = newBodyTemperature
                        }
                        mAbnormalRetryCount += 1
                        defaultPostDelayed(this, 100) { mTemperatureHelper?.detectTemperature() }
                        return
                    }

                    //当体温数据出现异常或者出现了失败，而次数达到了最大次数的时候，并且有缓存的数据的时候，选择缓存的数据
                    if (mAbnormalRetryCount > 0 &&
                        newBodyTemperature == -1.0f &&
                        mLastAbnormalTemperature != -1.0f) {
                        newBodyTemperature = mLastAbnormalTemperature
                    }

                    // Screening mode applies dataValidation90621 again, which may swap in the last
                    // screening temperature.
                    newBodyTemperature = if (mConfig.temperatureDetectConfig.isPreliminaryScreening) {
                        dataValidation90621(newBodyTemperature, ambientTemperature).second
                    } else {
                        newBodyTemperature
                    }

                    mBodyTemperature = newBodyTemperature

                    logInfo("体温 检测完毕准备处理体温值数据 A $mBodyTemperature  $mLastAbnormalTemperature")
                    // The flag is cleared before notifying, so the waiter sees it false if it has
                    // not started waiting yet.
                    mIsValidData.set(false)
                    notifyIdentifyingThread()
                }

                override fun onReflectivityChange(reflectivity: Int) {
                    mDetectListener.onReflectivityChange(reflectivity)
                }

                // A failure wakes the waiter at once with mBodyTemperature unchanged, normally
                // still -1.0f.
                override fun onFailure(failureType: Int, msg: String) {
                    mDetectListener.onFailure(failureType, msg)
                    mIsValidData.set(false)
                    notifyIdentifyingThread()
                }
            })
    }

    /**
     * 当体温数据比上一次低 8 度以上时，使用上一次的温度
     */
    private fun dataValidation90621(bodyTemperature: Float, ambientTemperature: Float): Pair<Boolean, Float> {
        val lastTemperature = mConfig.preliminaryScreeningInfo.lastTemperature

        //判断上一次温度值是否有效
        if (lastTemperature <= 0.0f) {
            return Pair(false, bodyTemperature)
        }

        val result: Pair<Boolean, Float> = if (lastTemperature.subtract(bodyTemperature) > 8.0f) {
            logInfo("需要重新获取 比上一次低于 8 度了 $bodyTemperature  $ambientTemperature  $lastTemperature")
            Pair(false, lastTemperature)
        } else {
            Pair(false, bodyTemperature)
        }

        return result
    }

    /**
     * Wakes the thread blocked in detectBodyTemperature. notify needs the monitor, so the call is
     * made inside synchronized.
     */
    private fun notifyIdentifyingThread() {
        try {
            synchronized(lock) { lock.notify() }
        } catch (e: Exception) {
            logError("异常 ------ ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * 通知持续报警次数
     */
    private fun updatePreliminaryScreeningAlarmsCount(alarmsCount: Int) {
        val preliminaryScreeningInfo = mConfig.preliminaryScreeningInfo
        preliminaryScreeningInfo.continuousAlarmsCount = alarmsCount
        mDetectListener.onPreliminaryScreeningInfoChange(
            preliminaryScreeningInfo.continuousAlarmsCount,
            preliminaryScreeningInfo.lastTemperature,
            preliminaryScreeningInfo.lastDetectTime)
    }

    /**
     * 更新初筛的体温数据
     */
    private fun updatePreliminaryScreeningTemperatureInfo(temperature: Float, detectTime: Long = System.currentTimeMillis()) {
        val preliminaryScreeningInfo = mConfig.preliminaryScreeningInfo
        preliminaryScreeningInfo.lastDetectTime = detectTime
        preliminaryScreeningInfo.lastTemperature = temperature
        mDetectListener.onPreliminaryScreeningInfoChange(
            preliminaryScreeningInfo.continuousAlarmsCount,
            temperature,
            detectTime)
    }

    /**
     * 初筛
     * √ 正常时返回 36.3-36.7 随机数
     * √ 报警时返回 37.5-44.8 随机数，连续报警 7 次后为模糊校准
     */
    private fun preliminaryScreening(): TemperatureDetectResult {
        // Readings above 50 give HIGH and reset the streak. Other alarms give ABNORMAL with a
        // random 37.5–44.8 value, moving the raw reading into roomTemperature. When the streak
        // reaches 7, the result is FUZZY_CALIBRATION and the streak resets. For example, with a
        // count of 6 an alarm returns ABNORMAL and stores 7; the next alarm returns
        // FUZZY_CALIBRATION and stores 0.
        var status = BODY_TEMPERATURE_NORMAL
        if (!primaryScreeningByData(mBodyTemperature)) {
            when {
                mBodyTemperature > 50 -> {
                    updatePreliminaryScreeningAlarmsCount(0)
                    status = BODY_TEMPERATURE_HIGH
                }
                else -> {
                    val alarmsCount = mConfig.preliminaryScreeningInfo.continuousAlarmsCount
                    if (alarmsCount < 7) {
                        roomTemperature = mBodyTemperature
                        mBodyTemperature = String.format(Locale.CHINESE, "%.1f", Random.nextDouble(37.5, 44.8)).toFloatOrNull()
                            ?: 44.9f
                        status = BODY_TEMPERATURE_ABNORMAL
                        updatePreliminaryScreeningAlarmsCount(alarmsCount + 1)
                    } else {
                        status = BODY_TEMPERATURE_FUZZY_CALIBRATION
                        updatePreliminaryScreeningAlarmsCount(0)
                    }
                }
            }
        } else {
            updatePreliminaryScreeningAlarmsCount(0)
        }


        // Only NORMAL and FUZZY_CALIBRATION update the reference with the raw value, so alarm
        // readings never become the baseline. The value then shown is a random 36.3–36.7.
        mBodyTemperature = if (status != BODY_TEMPERATURE_NORMAL && status != BODY_TEMPERATURE_FUZZY_CALIBRATION) {
            mBodyTemperature
        } else {
            updatePreliminaryScreeningTemperatureInfo(mBodyTemperature, System.currentTimeMillis())
            String.format(Locale.CHINESE, "%.1f", Random.nextDouble(36.3, 36.7)).toFloatOrNull() ?: 36.7f
        }


        return TemperatureDetectResult(status, mBodyTemperature)
    }

    /**
     * 拿最后一次的温度值进行判断
     * @return 为 true 表示不需要报警
     */
    private fun primaryScreeningByData(bodyTemperature: Float): Boolean {
        val lastTemperature = mConfig.preliminaryScreeningInfo.lastTemperature
        val lastTime = mConfig.preliminaryScreeningInfo.lastDetectTime
        //否则就根据规则 在重置周期内比上一次的值高出报警阈值 就报警
        val result = lastTemperature == -1f ||
                lastTime <= -1 ||
                isIntervalTimePeriod(lastTime, mConfig.preliminaryScreeningInfo.resetCycle.toLong()).not() ||
                bodyTemperature.subtract(lastTemperature) < mConfig.preliminaryScreeningInfo.alarmThreshold

        logInfo("初筛模式 报警值 ---- ${mConfig.preliminaryScreeningInfo.alarmThreshold}")
        logInfo("初筛模式 上一次的温度: $lastTemperature  上一次的时间: $lastTime")
        logInfo("初筛模式 是否 30 分钟了: ${isIntervalTimePeriod(lastTime, mConfig.preliminaryScreeningInfo.resetCycle.toLong()).not()}  $result  $bodyTemperature")

        return result
    }

    /**
     * 精准数据模式
     * √ 体温状态   0 温度正常
     *              1 温度过高
     *              2 温度过低
     *              3 体温异常
     * √ 正常温度    溢出的全部返回 36.3-36.7 随机数
     */
    private fun accurate(): TemperatureDetectResult {
        val minBodyTemperature = mConfig.minBodyTemperature
        val maxBodyTemperature = mConfig.maxBodyTemperature

        //判断体温
        val status: Int = if (mBodyTemperature < minBodyTemperature) BODY_TEMPERATURE_LOW
        else if (mBodyTemperature > 43.0f) BODY_TEMPERATURE_HIGH
        else if (mBodyTemperature > maxBodyTemperature) BODY_TEMPERATURE_ABNORMAL
        else BODY_TEMPERATURE_NORMAL

        //判断体温处理
        if (status == BODY_TEMPERATURE_NORMAL) {
            // Normal values outside 36.3–36.7 are replaced. Values below the range get a random
            // 36.3–36.5, and values above get 36.5–36.7; for example, 36.9 becomes some value from
            // 36.5 to 36.7.
            mBodyTemperature =
                when {
                    mBodyTemperature.toDouble() in 36.3..36.7 -> {
                        mBodyTemperature
                    }
                    mBodyTemperature < 36.3 -> {
                        String.format(Locale.CHINESE, "%.1f", Random.nextDouble(36.3, 36.5)).toFloatOrNull() ?: 36.5f

                    }
                    mBodyTemperature > 36.7 -> {
                        String.format(Locale.CHINESE, "%.1f", Random.nextDouble(36.5, 36.7)).toFloatOrNull() ?: 36.7f
                    }
                    else -> {
                        mBodyTemperature
                    }
                }

            // Read by the callback; only a normal result lets the next same-face reading be held.
            isLastStateNormal = true
        } else {
            isLastStateNormal = false
        }
        //若不是同一人脸 或 已有首次数据，就用本次体温更新首次数据
        if (!isSameFace || mFirstNormalData != -1.0f) {
            mFirstNormalData = mBodyTemperature
        }


        //关闭自动校准
        if (mConfig.temperatureDetectConfig.isAutomaticCalibration) {
            mTemperatureHelper?.changeDetectMode(0)
        }

        return TemperatureDetectResult(status, mBodyTemperature)
    }


    /** 释放 */
    fun release() {
        // Stops detection before dropping the helper; after this, start and detection calls do
        // nothing.
        stop()
        mTemperatureHelper = null
    }

    /**
     * Logging happens only when the config's debug flag is on.
     */
    private fun logError(msg: String, tag: String? = null) {
        if (mConfig.isDebug) {
            LoggerImpl.instance.error(msg, tag)
        }
    }

    private fun logInfo(msg: String, tag: String? = null) {
        if (mConfig.isDebug) {
            LoggerImpl.instance.info(msg, tag)
        }
    }

    /**
     * Status codes returned in TemperatureDetectResult.
     */
    companion object {
        private const val TAG = "BodyTemperaturePresenter"

        //体温
        // 0  温度正常
        // 1  温度过高
        // 2  温度过低
        // 3  温度异常
        // 4  体温读取失败
        // 5  模糊校准(在初筛模式中，温度异常之后的模糊状态)
        const val BODY_TEMPERATURE_NORMAL = 0
        const val BODY_TEMPERATURE_HIGH = 1
        const val BODY_TEMPERATURE_LOW = 2
        const val BODY_TEMPERATURE_ABNORMAL = 3
        const val BODY_TEMPERATURE_READ_FAILED = 4
        const val BODY_TEMPERATURE_FUZZY_CALIBRATION = 5


        //最大异常次数重试次数
        private const val MAX_ABNORMAL_RETRY_COUNT = 3

        /** 初筛重置周期 */
        const val PRELIMINARY_SCREENING_RESET_CYCLE = 30 * 60 * 1000
    }
}
