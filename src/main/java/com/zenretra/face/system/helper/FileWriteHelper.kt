package com.zenretra.face.system.helper

import com.zenretra.face.basesystem.other.log.ESLogHelper
import java.io.File

/**
 * Writes a value to a sysfs node such as /sys/class/gpio/gpio152/value. A failed write is logged,
 * not thrown: the board keeps running without that pin.
 */
object FileWriteHelper {
    fun fileWriter(path: String, value: String) {
        try {
            File(path).writeText(value)
        } catch (e: Exception) {
            ESLogHelper.sysPrintln("FileWriteHelper $path <- $value failed: $e")
        }
    }
}
