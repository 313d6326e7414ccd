/*
 * Declares a logging backend taking a debuggable flag and global tag; esPrintln serves
 * ESLogHelper.sysPrintln, others accept optional tags.
 */
package com.zenretra.face.basesystem.other.log

interface ILog {
    fun init(
        debuggable: Boolean,
        globalTag: String
    )

    fun debug(msg: String, tag: String? = null)
    fun error(msg: String, tag: String? = null)
    fun info(msg: String, tag: String? = null)
    fun warning(msg: String, tag: String? = null)
    fun esPrintln(msg: String)
}
