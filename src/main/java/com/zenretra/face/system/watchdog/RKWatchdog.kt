/*
 * Drives the hardware watchdog through a QZhengIFManager that is fetched lazily from ESSystem with
 * the context stored by initWatchdog, so initWatchdog should run before the first feed, enable or
 * disable. Each operation is skipped without error while no manager is available. A null result is
 * not cached, so the fetch is tried again on the next call.
 */
package com.zenretra.face.system.watchdog

import android.content.Context
import com.mellavex.QZhengIFManager
import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.face.basesystem.watchdog.IWatchdog
import com.zenretra.face.system.ESSystem

class RKWatchdog: IWatchdog {

    private var context: Context? = null
    private var qZhengIFManager: QZhengIFManager? = null

    private fun getQZhengIFManager(): QZhengIFManager?{
        if(qZhengIFManager == null){
            qZhengIFManager = ESSystem.instance()
                .getQZhengIFManager(context)
        }
        return qZhengIFManager
    }

    override fun initWatchdog(context: Context) {
        // Keeps the application context rather than the one passed in, so a short-lived Activity
        // is not held by this object.
        this.context = context.applicationContext
    }

    /**
     * 喂狗
     */
    override fun feedWatchdogRK() {
        getQZhengIFManager()?.run {
            ESLogHelper.sysPrintln("Watchdog feedWatchdog")
            feedWatchdog()
        }
    }

    /**
     * 启用看门狗
     */
    override fun enableWatchdogRK() {
        getQZhengIFManager()?.run {
            enableWatchdog()
            ESLogHelper.sysPrintln("Watchdog enableWatchdog")
        }
    }

    /**
     * 禁用看门狗
     */
    override fun disableWatchdogRK() {
        getQZhengIFManager()?.run {
            disableWatchdog()
            ESLogHelper.sysPrintln("Watchdog disableWatchdog")
        }
    }
}
