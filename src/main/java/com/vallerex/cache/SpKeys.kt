/*
 * Holds the preference key names used for persisted settings, so each setting is read and written
 * under one fixed key. Changing a value here makes data already saved under the old key
 * unreachable, since lookups then use the new name.
 */
package com.vallerex.cache

object SpKeys {
    /**
     * The token, appid and appkey keys share one prefix, while the others equal their own property
     * names.
     */
    const val token: String = "read_card_token"
    const val appid: String = "read_card_appid"
    const val appkey: String = "read_card_appkey"
    /**
     * Host and port are stored under separate keys, one as a string and one as an integer.
     */
    const val serviceIp: String = "serviceIp"
    const val servicePort: String = "servicePort"

    /**
     * token获取时间
     */
    const val lastTokenTime: String = "lastTokenTime"
    /**
     * 设备ID
     */
    const val deviceId: String = "deviceId"
    /**
     * 硬件编号
     */
    const val hardwareNumber: String = "hardwareNumber"
    /**
     * 是否开启本地日志收集
     */
    const val isLogSaveFile: String = "isLogSaveFile"
    /**
     * 重启gat1324模块的时间
     */
    const val reBootGatTime: String = "reBootGatTime"
    /**
     * 蓝牙地址
     */
    const val bluetoothAddress: String = "bluetoothAddress"

    /**
     * 是否开启sim卡
     */
    const val openSimCard: String = "openSimCard"

    /**
     * 序列号的前缀
     */
    const val SNH: String = "SNH"


    /**
     * MQTT服务器  IP
     */
    const val mqttIp: String = "mqttIp"

    /**
     * MQTT服务器   端口
     */
    const val mqttPort: String = "mqttPort"
}
