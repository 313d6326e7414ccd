/*
 * Adds RK-platform hooks for shutdown, bars, boot-start services, boot animation, app monitoring
 * and an aging app; every one has a default body, so implementations that skip them still compile.
 */
package com.zenretra.face.basesystem.system

import android.app.Activity
import android.util.ArrayMap

/**
 * 为适配rk平台增加的接口，让其他版本不用管这些方法
 */
interface ISystemManagerRK {
    /**
     * 关机功能
     */
    fun shutDownRK(reason: String = "") {

    }

    /**
     * 禁用状态栏和导航栏
     */
    fun disableStatusBarRK(
        isForbidden: Boolean,
        statusBar: Boolean = true,
        navigationBar: Boolean = true
    ) {
    }

    /**
     * 设置开机开启启动的APp
     */
    fun setSelfStartingServiceRK(pkgName: String, className: String) {

    }

    /**
     * 获取开机开启启动的APp
     */
    fun getSelfStartingServiceRK(): ArrayMap<String,String>? {
        // Default returns null rather than an empty map, so callers need a null check.
        return null
    }

    /**
     * 替换开机动画
     */
    fun replaceBootAnimationRK(absolutePath: String) {

    }

    /**
     * 监控指定的app
     */
    fun startMonitorAppRK(pkgName: String, seconds: Int = 2, isLauncher: Boolean = true) {
    }

    /**
     * 取消监听 startMonitorApp
     */
    fun cancelMonitorAppRK() {
    }

    /**
     * 监控app心跳
     */
    fun monitorAppHeartbeatRK() {

    }

    fun openAgingAppRK(activity: Activity) {

    }
}
