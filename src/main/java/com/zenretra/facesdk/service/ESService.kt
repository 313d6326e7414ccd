/*
 * Runs as a foreground service whose main job is to pass control broadcasts on to
 * ESServiceTaskHelper. onCreate creates the silent notification channel, enters the foreground and
 * registers an app-local receiver for four actions. onDestroy unregisters that receiver and
 * releases the helper. Callers reach the helper by broadcasting those actions, as setRebootTime
 * does, so they only take effect while the service is alive.
 */
package com.zenretra.facesdk.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zenretra.facesdk.R
import com.zenretra.facesdk.helper.ESServiceTaskHelper
import com.zenretra.facesdk.utils.ESCompatibilityUtils
import com.zenretra.facesdk.utils.log.sysPrint

/**
 * 前台服务
 */
class ESService : Service() {

    /**
     * 监控相关任务辅助类
     */
    private val esServiceTaskHelper by lazy {
        // Built lazily on first use and tied to this service as its context.
        ESServiceTaskHelper(this)
    }

    /**
     * Kept so onDestroy can unregister this exact instance; it is null before onCreate and after
     * onDestroy.
     */
    private var mBroadcastReceiver: Broadcast? = null
    /**
     * Binding is not supported, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        sysPrint("ESService onCreate")
        // On O and later the channel must exist before startForeground, because the notification
        // refers to CHANNEL_ID.
        createNotificationChannel()
        startForegroundService()
        mBroadcastReceiver = Broadcast()
        val filter = IntentFilter()
        filter.addAction("com.zenretra.ES_SERVICE_ACTION_ENABLE_MONITOR")
        filter.addAction("com.zenretra.ES_SERVICE_ACTION_DISABLED_MONITOR")
        filter.addAction("com.zenretra.ES_SERVICE_ACTION_MONITOR_HEARTBEAT")
        filter.addAction("com.zenretra.ES_SERVICE_ACTION_SET_REBOOT_TIME")
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which is why setRebootTime
        // sets its package.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // A missing extra counts as false, so watchdog feeding starts only when the caller
            // asks for it and the device is compatible.
            if (intent.getBooleanExtra(KEY_IS_ENABLE_WATCHDOG, false) && ESCompatibilityUtils.isCompatibilityWatchdog()) {
                esServiceTaskHelper.enableWatchdogFeed()
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed. The redelivered
        // intent can then be null, so watchdog feeding is not turned back on.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Inside apply, this is the receiver, and the null check prevents a second unregister.
        mBroadcastReceiver?.apply {
            unregisterReceiver(this)
            mBroadcastReceiver = null
        }
        esServiceTaskHelper.release()
        sysPrint("ESService onDestroy")
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val descriptionText = "ESService"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, descriptionText, importance)
            // Setting the sound to null keeps notifications on this channel silent.
            channel.setSound(null, null)

            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun startForegroundService() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(CHANNEL_ID)
            .setContentText("Front service")
            .setSmallIcon(R.drawable.ic_notification)
            .setSound(null)
            .build()
        // The id 1 names the ongoing notification; startForeground needs a nonzero id.
        startForeground(1, notification)
    }

    /**
     * 静态方法扩展
     */
    companion object {
        const val KEY_IS_ENABLE_WATCHDOG = "is_enable_watchdog"

        private const val CHANNEL_ID = "ESService"

        // 设定重启时间相关
        private const val REBOOT_DATA_HOUR = "hour"
        private const val REBOOT_DATA_MINUTE = "minute"

        /**
         * 设置重启时间
         */
        fun setRebootTime(context: Context, hour: Int, minute: Int) {
            val intent = Intent("com.zenretra.ES_SERVICE_ACTION_SET_REBOOT_TIME")
            intent.putExtra(REBOOT_DATA_HOUR, hour)
            intent.putExtra(REBOOT_DATA_MINUTE, minute)
            // Limiting the broadcast to this package lets the not-exported receiver get it.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }

    /**
     * 广播接收器
     */
    inner class Broadcast : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            sysPrint("ESService onReceive $action")
            if (action != null && intent != null) {
                when (action) {
                    "com.zenretra.ES_SERVICE_ACTION_SET_REBOOT_TIME" -> {
                        // Both extras must be present; otherwise the request is logged and
                        // ignored.
                        if (intent.hasExtra(REBOOT_DATA_HOUR) && intent.hasExtra(REBOOT_DATA_MINUTE)) {
                            val hour = intent.getIntExtra(REBOOT_DATA_HOUR, -1)
                            val minute = intent.getIntExtra(REBOOT_DATA_MINUTE, -1)
                            esServiceTaskHelper.setRebootTime(hour, minute)
                        } else {
                            sysPrint("ESService The restart time does not exist")
                        }
                    }

                    "com.zenretra.ES_SERVICE_ACTION_ENABLE_MONITOR" -> {
                        // Seconds are converted to milliseconds: 30 gives 30000, and a missing
                        // extra falls back to 25, giving 25000.
                        val interval = intent.getIntExtra("interval", 25) * 1000
                        esServiceTaskHelper.startMonitor(interval)
                    }

                    "com.zenretra.ES_SERVICE_ACTION_DISABLED_MONITOR" -> {
                        esServiceTaskHelper.cancelMonitor()
                    }

                    "com.zenretra.ES_SERVICE_ACTION_MONITOR_HEARTBEAT" -> {
                        esServiceTaskHelper.monitorHeartbeat()
                    }

                    else -> {}
                }
            }
        }
    }
}
