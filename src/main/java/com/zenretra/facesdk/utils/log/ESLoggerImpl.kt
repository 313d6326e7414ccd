/*
 * Holds the flag and tag that init sets. Until init runs, debug output is off and the tag is
 * ESFaceSdk.
 */
package com.zenretra.facesdk.utils.log

import android.util.Log
import com.zenretra.face.basesystem.other.log.ILog

/**
 * The default ILog: android.util.Log under the global tag; debug lines only when debuggable.
 */
class ESLoggerImpl : ILog {
    private var debuggable = false
    private var globalTag = "ESFaceSdk"

    override fun init(debuggable: Boolean, globalTag: String) {
        this.debuggable = debuggable
        this.globalTag = globalTag
    }

    override fun debug(msg: String, tag: String?) {
        // A non-null tag replaces the global one for that line only.
        if (debuggable) Log.d(tag ?: globalTag, msg)
    }

    override fun error(msg: String, tag: String?) {
        Log.e(tag ?: globalTag, msg)
    }

    override fun info(msg: String, tag: String?) {
        Log.i(tag ?: globalTag, msg)
    }

    override fun warning(msg: String, tag: String?) {
        Log.w(tag ?: globalTag, msg)
    }

    /**
     * esPrintln writes at info level under the global tag, whatever debuggable is and with no
     * per-call tag.
     */
    override fun esPrintln(msg: String) {
        Log.i(globalTag, msg)
    }
}
