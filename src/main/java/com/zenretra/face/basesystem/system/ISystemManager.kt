/*
 * Defines device control such as reboot, APK install, launcher, bars, app monitoring and system
 * properties, extending the RK interface. Members with bodies default to no-op, null or false, so
 * implementations override only what they support.
 */
package com.zenretra.face.basesystem.system

import android.app.Activity

interface ISystemManager : ISystemManagerRK {
    /**
     * 重启设备
     */
    fun reboot(reason: String = "")

    /**
     * 安装APP
     */
    fun installApk(apkPath: String)

    /**
     * 打开系统launcher
     */
    fun openLauncher(activity: Activity)

    /**
     * 设置系统属性
     */
    fun setSystemProperties(key: String, value: String) {

    }

    /**
     * Default yields null, so no property value is known unless overridden.
     */
    fun getSystemProperties(key: String): String? {
        return null
    }

    /**
     * 初始化温度
     */
    fun temperatureInitGT() {

    }

    /**
     * 释放温度
     */
    fun temperatureReleaseGT() {

    }

    /**
     * 禁用状态栏和导航栏
     */
    fun disableStatusBar(isForbidden: Boolean, statusBar: Boolean = true, navigationBar: Boolean = true)

    /**
     * 监控指定的app
     */
    fun startMonitorApp(pkgName: String, seconds: Int = 2, isLauncher: Boolean = true)

    /**
     * 取消监听 startMonitorApp
     */
    fun cancelMonitorApp()

    /**
     * 设置imei 值
     */
    fun setImei2(imei: String): Boolean {
        // Default reports failure until an implementation overrides it.
        return false
    }

    /**
     * 监控app心跳
     */
    fun monitorAppHeartbeat() {

    }
}
