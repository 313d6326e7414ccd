package com.zenretra.facesdk.fingerprint.utils

/**
 * Byte helpers of the fingerprint module's serial protocol, whose lengths are big-endian.
 */
object FingerprintDataUtils {
    /** The bytes as upper-case hex, two digits each, no separator; "" for null. */
    @JvmStatic
    fun toHexString(bytes: ByteArray?): String = bytes?.joinToString("") { "%02X".format(it) } ?: ""

    /** The short whose high byte is [high] and low byte [low]. */
    @JvmStatic
    fun getShort(high: Byte, low: Byte): Short = (((high.toInt() and 0xFF) shl 8) or (low.toInt() and 0xFF)).toShort()
}
