/*
 * Process-wide singleton that picks the backend behind the GPIO, network, system, watchdog and
 * Wiegand interfaces. Remote classes are used when init's params enable remote mode, ZG3399
 * classes when the board is detected as ZG3399, and RK classes otherwise. init stores the
 * Application and, in the main process only, initialises the local GPIO, which release recycles.
 * The internal qZ getters wrap com.mellavex classes and need init to have run first.
 */
package com.zenretra.face.system

import android.app.Application
import android.content.Context
import android.os.Looper
import com.mellavex.QZWiegand
import com.mellavex.QZWifiConfigHelper
import com.mellavex.QZhengGPIOManager
import com.mellavex.QZhengIFManager
import com.zenretra.face.basesystem.ESSystemConstant
import com.zenretra.face.basesystem.ISystem
import com.zenretra.face.basesystem.gpio.IGPIO
import com.zenretra.face.basesystem.network.INetwork
import com.zenretra.face.basesystem.system.ISystemManager
import com.zenretra.face.basesystem.utils.BaseSystemUtils
import com.zenretra.face.basesystem.watchdog.IWatchdog
import com.zenretra.face.basesystem.well.IIRCameraWell
import com.zenretra.face.basesystem.wiegand.IWiegand
import com.zenretra.face.system.gpio.RKGPIO
import com.zenretra.face.system.gpio.RemoteGPIO
import com.zenretra.face.system.gpio.ZG3399GPIO
import com.zenretra.face.system.network.RKNetwork
import com.zenretra.face.system.network.RemoteNetwork
import com.zenretra.face.system.network.zg.ZG3399Network
import com.zenretra.face.system.system.RKSystemManager
import com.zenretra.face.system.system.RemoteSystemManager
import com.zenretra.face.system.system.ZG3399SystemManager
import com.zenretra.face.system.utils.RKUtils
import com.zenretra.face.system.watchdog.RKWatchdog
import com.zenretra.face.system.watchdog.RemoteWatchdog
import com.zenretra.face.system.watchdog.ZG3399Watchdog
import com.zenretra.face.system.wiegand.RKWiegand
import com.zenretra.face.system.wiegand.RemoteWiegand
import com.zenretra.face.system.wiegand.ZG3399Wiegand
import org.json.JSONObject

class ESSystem : ISystem {

    /**
     * Every backend getter reads this on each access, so init must set it before any getter is
     * used. It stays false unless params carries is_remote_mode.
     */
    private var isRemoteMode = false
    private lateinit var application: Application
    /**
     * Detected once when the singleton is built and never refreshed.
     */
    private val isZG3399: Boolean = RKUtils.isZG3399()

    override fun init(application: Application, isDebug: Boolean) {
        // With no params, remote mode keeps whatever value it already had.
        init(application, isDebug, null)
    }

    override fun init(application: Application, isDebug: Boolean, params: JSONObject?) {
        ESSystemConstant.isDebug = isDebug
        this.application = application
        params?.let {
            if (it.has("is_remote_mode")) {
                // JSONObject.getBoolean accepts a JSON boolean or the strings true/false and
                // throws JSONException for anything else.
                isRemoteMode = it.getBoolean("is_remote_mode")
            }
        }
        // In remote mode GPIO is a RemoteGPIO, which neither branch matches, so nothing is
        // initialised.
        if (BaseSystemUtils.isMainProcess(application)) {
            val gpio = GPIO
            if (gpio is ZG3399GPIO) {
                gpio.init()
            } else if (gpio is RKGPIO) {
                gpio.init()
            }
        }
    }

    override fun release() {
        if (::application.isInitialized) {
            if (BaseSystemUtils.isMainProcess(application)) {
                val gpio = GPIO
                if (gpio is ZG3399GPIO) {
                    gpio.recycler()
                } else if (gpio is RKGPIO) {
                    gpio.recycler()
                }
            }
        }

    }

    override val GPIO: IGPIO get() {
        // RKGPIO is referenced without a constructor call, so that branch yields the same value
        // each time, while the other branches build a new object on every read.
        return if (isRemoteMode) RemoteGPIO() else if (isZG3399) ZG3399GPIO() else RKGPIO
    }

    override val network: INetwork get() {
        return if (isRemoteMode) RemoteNetwork() else if (isZG3399) ZG3399Network() else RKNetwork()
    }

    override val systemManager: ISystemManager get() {
        return if (isRemoteMode) RemoteSystemManager() else if (isZG3399) ZG3399SystemManager() else RKSystemManager()
    }

    override val watchdog: IWatchdog get() {
        return if (isRemoteMode) RemoteWatchdog() else if (isZG3399) ZG3399Watchdog() else RKWatchdog()
    }

    override val wiegand: IWiegand get() {
        return if (isRemoteMode) RemoteWiegand() else if (isZG3399) ZG3399Wiegand() else RKWiegand()
    }

    /**
     * 该实现仅三星主板提供，这里始终返回 null，请使用 [CameraHelper] 的常规方法打开相机
     */
    override val wellIRCamera: IIRCameraWell? get() {
        println("这个实现类是三星主板特有的方法，rk 主板暂时没有，rk 主板请使用 [CameraHelper] 的常规方法打开")
        // Every read prints to standard output and returns null, so callers must handle the null.
        return null
    }

    companion object {
        @Volatile
        private var INSTANCE: ESSystem? = null

        @JvmStatic
        fun instance(): ESSystem {
            // The volatile read skips the lock once the instance is set, and the second check
            // inside synchronized stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ESSystem().also { INSTANCE = it }
            }
        }

        fun application(): Application {
            // Calling this before init throws UninitializedPropertyAccessException from the
            // lateinit field.
            return instance().application
        }
    }

    /**
     * 以下方法向业务 APP 提供 com.mellavex 相关实例：
     * com.mellavex.QZhengIFManager
     * com.mellavex.QZWifiConfigHelper
     * com.mellavex.QZhengGPIOManager
     * com.mellavex.QZWiegand
     */

    internal val qZhengIFManager: QZhengIFManager get() {
        if (!::application.isInitialized) {
            throw IllegalStateException("使用 sdk 前请先调用 init(application:Application) 方法初始化")
        }
        return QZhengIFManager(application)
    }

    internal fun getQZhengIFManager(context: Context?): QZhengIFManager {
        // Uses the given context, else the Application if init has run, else passes null on to the
        // constructor.
        return QZhengIFManager(
            context ?: if (::application.isInitialized) application else null
        )
    }

    internal val qZWifiConfigHelper: com.mellavex.QZWifiConfigHelper get() {
        if (!::application.isInitialized) {
            throw IllegalStateException("使用 sdk 前请先调用 init(application:Application) 方法初始化")
        }
        return QZWifiConfigHelper(application)
    }


    internal val qZhengGPIOManager: QZhengGPIOManager get() {
        if (!::application.isInitialized) {
            throw IllegalStateException("使用 sdk 前请先调用 init(application:Application) 方法初始化")
        }
        // Unlike the other qZ getters, this goes through getInstance instead of constructing a new
        // object.
        return QZhengGPIOManager.getInstance(application)
    }

    internal val qZWiegand: com.mellavex.QZWiegand get() {
        if (!::application.isInitialized) {
            throw IllegalStateException("使用 sdk 前请先调用 init(application:Application) 方法初始化")
        }
        // 确保当前线程已有 Looper
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if the thread already has a Looper, hence the check. The
            // prepared Looper is not started here.
            Looper.prepare()
        }
        return com.mellavex.QZWiegand.getInstance(application)
    }

}
