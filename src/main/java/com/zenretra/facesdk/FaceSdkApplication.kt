/*
 * Holds the SDK's single process-wide instance, built once from a FaceSdkConfig. Construction
 * records the init time, installs the logger, initializes the ESSystem helper and, in the main
 * process only, starts ESService with a watchdog flag. onCreate then loads device parameters and
 * the USB file selector. The static accessors for GPIO, the system manager and Wiegand all go
 * through instance(), which throws until initialization has run, and release() hands shutdown to
 * the system helper.
 */
package com.zenretra.facesdk

import android.content.Intent
import android.os.SystemClock
import com.obrovio.udiskfileselector.UDiskFileSelectorApplication
import com.zenretra.face.basesystem.ISystem
import com.zenretra.face.basesystem.gpio.IGPIO
import com.zenretra.face.basesystem.system.ISystemManager
import com.zenretra.face.basesystem.utils.BaseSystemUtils
import com.zenretra.face.basesystem.wiegand.IWiegand
import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.config.FaceSdkConfig
import com.zenretra.facesdk.service.ESService
import com.zenretra.facesdk.utils.ESCompatibilityUtils
import com.zenretra.facesdk.utils.initDeviceParams
import com.zenretra.facesdk.utils.log.ESLoggerImpl
import com.zenretra.facesdk.utils.log.LoggerImpl
import org.json.JSONException

class FaceSdkApplication @Throws(JSONException::class) private constructor(val config: FaceSdkConfig) {

    companion object {

        /**
         * Volatile so that the unsynchronized first read in initFaceSDKApplication sees an
         * instance published by another thread.
         */
        @Volatile
        private var INSTANCE: FaceSdkApplication? = null

        /**
         * 全局初始化时的时间
         * */
        var initTime: Long = 0L
            private set

        /**
         * 请在 Application 时初始化
         * */
        @JvmStatic
        @Throws(JSONException::class)
        fun initFaceSDKApplication(config: FaceSdkConfig) =
            INSTANCE ?: synchronized(this) {
                // The init block runs inside this constructor, before INSTANCE is set; onCreate
                // runs only afterwards, so instance() already works while it runs.
                INSTANCE ?: FaceSdkApplication(config).also {
                    INSTANCE = it
                    it.onCreate()
                }
            }

        @JvmStatic
        fun release() {
            // Throws IllegalStateException if it is called before initialization.
            instance().onDestroy()
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun instance(): FaceSdkApplication {
            if (INSTANCE == null) {
                throw IllegalStateException("调用 instance 方法时，请先调用初始化 FaceSdkApplication.initFaceSDKApplication 方法")
            }
            return INSTANCE!!
        }

        /**
         * 获取 GPIO 实例
         * */
        @JvmStatic
        val GPIO: IGPIO get() {
            return instance().systemHelper.GPIO
        }

        /**
         * 获取系统管理实例
         * */
        @JvmStatic
        fun getSystemManager(): ISystemManager {
            return instance().systemHelper.systemManager
        }

        /**
         * 获取韦根实例
         * */
        @JvmStatic
        internal val wiegand: IWiegand get() {
            return instance().systemHelper.wiegand
        }

        @JvmStatic
        fun version(): String {
            return "2.6.5"
        }
    }

    private fun initLogImpl() {
        LoggerImpl.instance.apply {
            loggerImpl = config.loggerImpl ?: ESLoggerImpl()
            init(config.isDebug, "FaceSdkApplication")
        }
    }

    init {
        // Taken first, so it marks the start of initialization.
        initTime = SystemClock.elapsedRealtime()
        initLogImpl()
        systemHelper.init(config.application, config.isDebug, config.getInitParams())

        // An explicit config value wins, so isEnableWatchdog = false stays false even on a
        // compatibility device; otherwise the flag is true on such devices and null on all others.
        val enableWatchdog = when {
            config.isEnableWatchdog != null -> config.isEnableWatchdog
            ESCompatibilityUtils.isCompatibilityWatchdog() -> true
            else -> null
        }

        // 在主进程启动
        if (BaseSystemUtils.isMainProcess(config.application)) {
            val service = Intent(config.application, ESService::class.java)
            service.putExtra("is_enable_watchdog", enableWatchdog)
            config.application.startService(service)
        }
    }

    /**
     * A getter with no backing field, so the init block above can use it even though it is
     * declared later.
     */
    val systemHelper: ISystem
        get() = ESSystem.instance()

    private fun onCreate() {
        initDeviceParams()
        UDiskFileSelectorApplication.initSDK(config.application)
    }

    private fun onDestroy() {
        systemHelper.release()
    }

}
