/*
 * Sends system prints to an installed ILog, falling back to println until setLogImpl runs.
 */
package com.zenretra.face.basesystem.other.log

object ESLogHelper {
    private var logImpl: ILog? = null

    fun sysPrintln(msg: String) {
        logImpl?.esPrintln(msg) ?: println(msg)
    }

    fun setLogImpl(logImpl: ILog) {
        this.logImpl = logImpl
    }
}
