/*
 * Controls a watchdog by writing fixed strings to files under /sys/class/misc/watchdog through
 * FileWriteHelper. There is no state, so each call is a direct write. Disabling is not offered and
 * only logs.
 */
package com.zenretra.face.system.watchdog

import android.content.Context
import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.face.basesystem.watchdog.IWatchdog
import com.zenretra.face.system.helper.FileWriteHelper

class ZG3399Watchdog : IWatchdog {

    companion object {
        private const val WATCHDOG_FEED_PATH = "/sys/class/misc/watchdog/feed"
        private const val WATCHDOG_ENABLE_PATH = "/sys/class/misc/watchdog/enable"
        private const val WATCHDOG_TIMEOUT_PATH = "/sys/class/misc/watchdog/timeout"
    }

    override fun initWatchdog(context: Context) {
        super.initWatchdog(context)
    }

    override fun feedWatchdogRK() {
        println("ZG3399Watchdog feedWatchdogRK")
        FileWriteHelper.fileWriter(WATCHDOG_FEED_PATH, "feed")
    }

    override fun enableWatchdogRK() {
        // Writes the enable flag first, then the timeout value as the text "21".
        FileWriteHelper.fileWriter(WATCHDOG_ENABLE_PATH, "enable")
        FileWriteHelper.fileWriter(WATCHDOG_TIMEOUT_PATH, "21")
    }

    override fun disableWatchdogRK() {
        ESLogHelper.sysPrintln("ZG3399Watchdog Watchdog does not support disabling")
    }
}
