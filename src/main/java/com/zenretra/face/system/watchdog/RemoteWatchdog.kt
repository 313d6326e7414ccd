/*
 * Every override only calls the IWatchdog default implementation, so this watchdog behaves exactly
 * like the interface's defaults.
 */
package com.zenretra.face.system.watchdog

import android.content.Context
import com.zenretra.face.basesystem.watchdog.IWatchdog

class RemoteWatchdog: IWatchdog {
    override fun initWatchdog(context: Context) {
        super.initWatchdog(context)
    }

    override fun feedWatchdogRK() {
        super.feedWatchdogRK()
    }

    override fun enableWatchdogRK() {
        super.enableWatchdogRK()
    }

    override fun disableWatchdogRK() {
        super.disableWatchdogRK()
    }

}
