/*
 * Tracks consecutive preliminary screening alarms with their last temperature and time, plus an
 * alarm threshold and reset cycle.
 */
package com.zenretra.facesdk.temperature.bean

class PreliminaryScreeningInfo(
        /**
         * 记录连续报警次数
         */
        var continuousAlarmsCount: Int = 0,

        /**
         * 上一次的报警体温
         */
        var lastTemperature: Float = -1f,

        /**
         * 上一次探测到高温的时间
         */
        var lastDetectTime: Long = -1L,

        /**
         * 连续触发报警次数阈值
         */
        var alarmThreshold: Int = 15,

        /**
         * 重置间隔
         */
        var resetCycle: Int = 30 * 60 * 1000
) {

    /**
     * Java callers cannot use Kotlin default arguments, so this takes three values and fills in
     * threshold 15 and reset cycle 1,800,000.
     */
    constructor(continuousAlarmsCount: Int, lastTemperature: Float, lastDetectTime: Long) :
            this(continuousAlarmsCount, lastTemperature, lastDetectTime, 15, 30 * 60 * 1000)

}
