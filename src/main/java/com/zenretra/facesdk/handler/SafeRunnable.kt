package com.zenretra.facesdk.handler

import com.zenretra.facesdk.utils.log.sysPrint

/**
 * Runs the given block and logs, rather than throws, whatever it throws, so one failing hardware
 * call cannot take down the thread it runs on.
 */
class SafeRunnable(private val runnable: Runnable) : Runnable {
    override fun run() {
        try {
            runnable.run()
        } catch (e: Throwable) {
            sysPrint(e)
        }
    }
}
