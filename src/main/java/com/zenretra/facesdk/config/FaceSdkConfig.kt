/*
 * Carries SDK start-up settings: the debug flag and Application are fixed at construction, other
 * options stay nullable until set, and getInitParams turns remote mode into JSON.
 */
package com.zenretra.facesdk.config

import android.app.Application
import com.zenretra.face.basesystem.other.log.ILog
import org.json.JSONObject

data class FaceSdkConfig(val isDebug: Boolean, val application: Application) {

    /** 底层日志日志输出实现 */
    var loggerImpl: ILog? = null

    /**
     * 是否只有白色的LED，设置时灯的类型同时置为 1
     */
    @Deprecated("使用 lightType=GpioHelper.LIGHTING_TYPE_MONOCHROME")
    var isOnlyWhiteLEDDevice: Boolean? = null
        set(value) {
            // Any assignment, even false or null, forces lightType to 1 first.
            lightType = 1
            field = value
        }

    /** 灯的类型 */
    var lightType: Int? = null

    /** 是否开启本地看门狗 */
    var isEnableWatchdog: Boolean? = null

    /** 唯一码 */
    var deviceNumber: String = ""

    /** 是否启动远程连接 */
    var isRemoteMode: Boolean? = null

    /** 是否开启工厂模式 */
    var isFactoryMode: Boolean? = null

    /** 获取初始化参数 */
    fun getInitParams(): JSONObject? {
        // An unset remote mode yields null, not an empty JSON object.
        if (isRemoteMode == null) {
            return null
        }
        return JSONObject().apply {
            put("is_remote_mode", isRemoteMode)
        }
    }
}
