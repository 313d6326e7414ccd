/*
 * Drives three timed jobs: a 20 s check that reboots at a set hour and minute, a heartbeat timeout
 * that starts a reboot intent when ESFaceUtils.isZGRK3399() is true, and a repeating watchdog
 * feed. The scheduled check runs on a private HandlerThreadHelper and starts from init. The
 * heartbeat and watchdog jobs go through the extension helpers, which post on the shared instance.
 */
package com.zenretra.facesdk.helper

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zenretra.face.basesystem.watchdog.IWatchdog
import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.sysPrint
import java.util.Calendar

class ESServiceTaskHelper(private val context: Context) {


    companion object {
        private const val SCHEDULED_TASK_INTERVAL = 20000
        private const val APP_MONITOR_HEARTBEAT_INTERVAL = 25000
    }

    private var handlerThreadHelper = HandlerThreadHelper("ESService")

    private val currentCalendar by lazy { Calendar.getInstance() }
    private val scheduledTaskRunnable =
        SafeRunnable {
            // On a match the reboot goes to mainSafePost and the run ends without rescheduling, so
            // the 20 s loop stops; isReboot makes any later run return at once.
            if (isRebootTime()) {
                if (isReboot) return@SafeRunnable
                isReboot = true
                mainSafePost(SafeRunnable {
                    ESFaceUtils.reboot("ESService Reboot...")
                })
                return@SafeRunnable
            }
            // The calendar is refreshed after the check, so isRebootTime reads the time saved on
            // the previous tick, up to about 20 s old.
            currentCalendar.timeInMillis = System.currentTimeMillis()
            sendScheduledTask()
        }

    private var isRelease: Boolean = false
    private var isReboot: Boolean = false

    /**
     * -1 in either field means no reboot time, so isRebootTime returns false.
     */
    private var rebootHour = -1
    private var rebootMinute = -1

    // app心跳监测超时时长(默认使用25s)
    private var heartbeatInterval = APP_MONITOR_HEARTBEAT_INTERVAL

    //是否启动监测app心跳计时
    private var isEnableMonitor = false

    /**
     * It does not repost itself, so it fires at most once per arming, and only if no heartbeat
     * re-arms it first.
     */
    private val monitorHeartbeatTimeoutRunnable by lazy {
        Runnable {
            if (ESFaceUtils.isZGRK3399()) {
                sysPrint("ESServiceTaskHelper app monitorHeartbeatTimeoutRunnable -------- reboot")
                mainSafePost(SafeRunnable {
                    val intent = Intent("android.intent.action.REBOOT")
                    // Needed to start an activity from a Context that may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                })
            }
        }
    }


    // 喂狗时长(默认使用9s)
    private var feedWatchdogInterval = 9000

    // 喂狗线程
    private val watchdogFeedRunnable by lazy {
        // Feeds, then re-arms itself through sendWatchdogFeed, giving one feed every
        // feedWatchdogInterval ms.
        Runnable {
            watchdog.feedWatchdogRK()
            sendWatchdogFeed()
        }
    }

    init {
        sendScheduledTask()
    }

    private fun sendScheduledTask() {
        // Each scheduled run reposts only through here, so after release the loop ends.
        if (isRelease) return
        handlerThreadHelper.postDelayed(SCHEDULED_TASK_INTERVAL.toLong(), scheduledTaskRunnable)
    }


    fun release() {
        isRelease = true
        // These removals act on the shared instance, where heartbeat and watchdog runnables are
        // posted; the private thread's queue is cleared by its own release.
        defaultRemoveCallback(scheduledTaskRunnable)
        defaultRemoveCallback(watchdogFeedRunnable)
        defaultRemoveCallback(monitorHeartbeatTimeoutRunnable)
        handlerThreadHelper.release()
    }


    fun setRebootTime(hour: Int, minute: Int) {
        sysPrint("ESServiceTaskHelper setRebootTime app reboot time $hour  $minute")
        rebootHour = hour
        rebootMinute = minute
    }

    private fun isRebootTime(): Boolean {
        var result = false
        if (rebootHour != -1 && rebootMinute != -1) {
            // Skips the first 60 s of uptime, so a device back up within the reboot minute does
            // not reboot again; target 03:00, up again at 03:00:40 with 35 s uptime, returns
            // false.
            if (SystemClock.elapsedRealtime() / 1000 < 60) {
                return false
            }
            val hour = currentCalendar.get(Calendar.HOUR_OF_DAY)
            val minute = currentCalendar.get(Calendar.MINUTE)
            result = hour == rebootHour && minute == rebootMinute
        }
        return result
    }

    /**
     * 开始监测（监测heartbeat）
     *
     * @param interval 检测时长（ms）
     */
    fun startMonitor(interval: Int) {
        // Clamps to at least 25 s: 10000 gives 25000, 60000 stays 60000.
        heartbeatInterval = Math.max(interval, APP_MONITOR_HEARTBEAT_INTERVAL)
        sysPrint("ESServiceTaskHelper app startMonitor -------- $interval")
        handlerThreadHelper.defaultRemoveCallback(monitorHeartbeatTimeoutRunnable)
        handlerThreadHelper.defaultPostDelayed(
            heartbeatInterval.toLong(),
            monitorHeartbeatTimeoutRunnable
        )
        isEnableMonitor = true
    }

    // 取消监测
    fun cancelMonitor() {
        sysPrint("ESServiceTaskHelper app cancelMonitor -------- ")
        handlerThreadHelper.defaultRemoveCallback(monitorHeartbeatTimeoutRunnable)
        isEnableMonitor = false
    }

    // 开始监测后，定时发送heartbeat
    fun monitorHeartbeat() {
        sysPrint("ESServiceTaskHelper app monitorHeartbeat -------- heartbeat")
        handlerThreadHelper.defaultRemoveCallback(monitorHeartbeatTimeoutRunnable)

        // Without an active monitor a heartbeat only clears the timeout.
        if (isEnableMonitor) {
            handlerThreadHelper.defaultPostDelayed(
                heartbeatInterval.toLong(),
                monitorHeartbeatTimeoutRunnable
            )
        }
    }

    private fun sendWatchdogFeed() {
        // Removing before posting keeps a single feed chain when enableWatchdogFeed runs twice.
        handlerThreadHelper.defaultRemoveCallback(watchdogFeedRunnable)
        handlerThreadHelper.defaultPostDelayed(
            feedWatchdogInterval.toLong(),
            watchdogFeedRunnable
        )
    }

    // 启动看门狗
    fun enableWatchdogFeed() {
        sysPrint("ESServiceTaskHelper ESService ---- enableWatchdogFeed")

        val watchdog = this.watchdog
        watchdog.initWatchdog(context)
        watchdog.enableWatchdogRK()

        // ZGRK3399板子使用单独喂狗时长
        if (ESFaceUtils.isZGRK3399()) {
            // Set before the first sendWatchdogFeed, so the whole chain uses 13 s.
            feedWatchdogInterval = 13000
        }

        sendWatchdogFeed()
    }

    private val watchdog: IWatchdog
        get() = ESSystem.instance().watchdog

}
