package com.zenretra.face.basesystem.watchdog

import android.content.Context

/**
 * Every method defaults to a no-op, so boards override only what they support.
 */
interface IWatchdog {

    /**
     * 初始化看门狗
     */
    fun initWatchdog(context: Context) {}

    /**
     * 启动 RK 看门狗
     */
    fun enableWatchdogRK() {}

    /**
     * 关闭 RK 看门狗
     */
    fun disableWatchdogRK() {}

    /**
     * 喂狗，重置 RK 看门狗计时
     */
    fun feedWatchdogRK() {}

}
