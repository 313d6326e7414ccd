/*
 * Turns a byte array into an uppercase hex string with two digits per byte; null or empty input
 * gives an empty string.
 */
package com.zenretra.facesdk.utils

import java.util.Locale

/**
 * 工具类，用于数据转换
 */
object DataConverterUtils {
    /**
     * 二进制转十六进制
     * @param src 二进制数据
     * @return 十六进制
     */
    fun binaryToHex(src: ByteArray?): String {
        val stringBuilder = StringBuilder()
        if (src != null && src.isNotEmpty()) {
            for (aSrc in src) {
                // Masking with 0xFF maps negative bytes to 0..255, so -1 prints as FF.
                var v = aSrc.toInt() and 0xFF
                var hv = Integer.toHexString(v)
                // Values below 16 get a leading zero, so 10 prints 0A.
                if (hv.length < 2) {
                    stringBuilder.append(0)
                }
                hv = hv.uppercase(Locale.getDefault())
                stringBuilder.append(hv)
            }
            return stringBuilder.toString()
        }
        return ""
    }

}
