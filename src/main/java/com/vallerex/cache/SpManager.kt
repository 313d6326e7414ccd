/*
 * Exposes each persisted setting as a property whose getter and setter go straight to SpUtlils
 * under a key from SpKeys, so every read reflects the latest write and nothing is cached here. The
 * appid is the exception, held through NativeUtils instead of preferences. Reads return the given
 * default when a key was never written, and loginOut resets session-related values.
 */
package com.vallerex.cache

import com.vallerex.jni.NativeUtils

object SpManager {
    var token : String
        get() = SpUtlils.getString(SpKeys.token, "")
        set(value) = SpUtlils.putString(SpKeys.token, value)
    /**
     * Nullable because the value comes from NativeUtils; loginOut writes an empty string rather
     * than null.
     */
    var appid : String?
        get() = NativeUtils.getAppid()
        set(value) {
            NativeUtils.setAppid(value)
        }
    var appkey : String
        get() = SpUtlils.getString(SpKeys.appkey, "")
        set(value) = SpUtlils.putString(SpKeys.appkey, value)

    /**
     * This default host, with port 9999 below, applies until a value is saved; the same defaults
     * appear in Constant.SOCKETIP and Constant.PORT.
     */
    var serviceIp : String
        get() = SpUtlils.getString(SpKeys.serviceIp, "service.example")
        set(value) = SpUtlils.putString(SpKeys.serviceIp, value)

    var servicePort : Int
        get() = SpUtlils.getInt(SpKeys.servicePort, 9999)
        set(value) = SpUtlils.putInt(SpKeys.servicePort, value)

    var lastTokenTime : Long
        get() = SpUtlils.getLong(SpKeys.lastTokenTime, 0)
        set(value) = SpUtlils.putLong(SpKeys.lastTokenTime, value)

    var isLogSaveFile : Boolean
        get() = SpUtlils.getBoolean(SpKeys.isLogSaveFile, false)
        set(value) = SpUtlils.putBoolean(SpKeys.isLogSaveFile, value)

    /**
     * Default is 3 * 60 * 60 = 10800; the unit is fixed only by whoever reads it.
     */
    var reBootGatTime : Long
        get() = SpUtlils.getLong(SpKeys.reBootGatTime, 3 * 60 * 60L)
        set(value) = SpUtlils.putLong(SpKeys.reBootGatTime, value)
    var deviceId : String
        get() = SpUtlils.getString(SpKeys.deviceId, "")
        set(value) = SpUtlils.putString(SpKeys.deviceId, value)

    var hardwareNumber : String
        get() = SpUtlils.getString(SpKeys.hardwareNumber, "")
        set(value) = SpUtlils.putString(SpKeys.hardwareNumber, value)
    var bluetoothAddress : String
        get() = SpUtlils.getString(SpKeys.bluetoothAddress, "")
        set(value) = SpUtlils.putString(SpKeys.bluetoothAddress, value)

    var openSimCard : Boolean
        get() = SpUtlils.getBoolean(SpKeys.openSimCard, false)
        set(value) = SpUtlils.putBoolean(SpKeys.openSimCard, value)

    var SNH : String
        get() = SpUtlils.getString(SpKeys.SNH, "sample")
        set(value) = SpUtlils.putString(SpKeys.SNH, value)

    var mqttIp : String
        get() = SpUtlils.getString(SpKeys.mqttIp, "mqtt.example")
        set(value) = SpUtlils.putString(SpKeys.mqttIp, value)

    var mqttPort : Int
        get() = SpUtlils.getInt(SpKeys.mqttPort, 1883)
        set(value) = SpUtlils.putInt(SpKeys.mqttPort, value)

    /**
     * Leaves appkey, server, MQTT, hardware and Bluetooth settings untouched; SNH becomes an empty
     * string, not its "sample" default.
     */
    fun loginOut(){
        appid = ""
        token = ""
        deviceId = ""
        lastTokenTime = 0
        isLogSaveFile = false
        openSimCard = false
        SNH = ""
    }
}
