package com.vallerex.utils

/**
 * Byte helpers of the card readers' APDU code.
 */
object BytesUtils {
    /** The bytes a string of hex digit pairs stands for, either case. */
    @JvmStatic
    fun hexStringToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
