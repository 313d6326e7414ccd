/*
 * Routes every log call to a replaceable ILog and offers top-level helpers that log through the
 * single instance. init forwards the flag and tag to the current ILog, then registers this wrapper
 * with ESLogHelper.
 */
package com.zenretra.facesdk.utils.log

import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.face.basesystem.other.log.ILog

/**
 * The SDK's one logger: forwards to the ILog set by FaceSdkApplication (ESLoggerImpl unless the
 * config gives another), and becomes the system layer's println target once init has run.
 */
class LoggerImpl private constructor() : ILog {

    /**
     * This field is public and mutable. A replacement assigned after init gets no init call of its
     * own.
     */
    var loggerImpl: ILog = ESLoggerImpl()

    override fun init(debuggable: Boolean, globalTag: String) {
        loggerImpl.init(debuggable, globalTag)
        // The wrapper is registered rather than loggerImpl, so a later change of loggerImpl also
        // reaches output coming through ESLogHelper.
        ESLogHelper.setLogImpl(this)
    }

    override fun debug(msg: String, tag: String?) = loggerImpl.debug(msg, tag)
    override fun error(msg: String, tag: String?) = loggerImpl.error(msg, tag)
    override fun info(msg: String, tag: String?) = loggerImpl.info(msg, tag)
    override fun warning(msg: String, tag: String?) = loggerImpl.warning(msg, tag)
    override fun esPrintln(msg: String) = loggerImpl.esPrintln(msg)

    companion object {
        @JvmField
        val instance = LoggerImpl()

        @JvmStatic
        fun getInstance(): LoggerImpl = instance
    }
}

fun logInfo(msg: String, tag: String? = null) = LoggerImpl.instance.info(msg, tag)

fun logError(msg: String, tag: String? = null) = LoggerImpl.instance.error(msg, tag)

/**
 * The JVM name avoids a clash with the top-level logInfo, which compiles to the same static
 * signature.
 */
@JvmName("logInfoOf")
fun String.logInfo(tag: String? = null) = LoggerImpl.instance.info(this, tag)

@JvmName("logErrorOf")
fun String.logError(tag: String? = null) = LoggerImpl.instance.error(this, tag)

fun sysPrint(msg: String) = LoggerImpl.instance.esPrintln(msg)

/**
 * Logs the whole stack trace, causes included, as one info line through esPrintln.
 */
fun sysPrint(e: Throwable) = LoggerImpl.instance.esPrintln(android.util.Log.getStackTraceString(e))

@JvmName("sysPrintOf")
fun Throwable.sysPrint() = sysPrint(this)
