/*
 * Formats a byte range as uppercase hex pairs, each followed by a space, for logging. At most 32
 * bytes are shown. When the range is longer, the first 16 and the last 16 are joined by "... ".
 * For example, 40 bytes give bytes 0–15, then the marker, then bytes 24–39, in 100 characters.
 */
package org.evlanex.serial.utils

import android.util.Log

fun bytesArrayToHexStr(buf: ByteArray, offset: Int, size: Int): String {
  try {
    val hexCh = charArrayOf(
      '0',
      '1',
      '2',
      '3',
      '4',
      '5',
      '6',
      '7',
      '8',
      '9',
      'A',
      'B',
      'C',
      'D',
      'E',
      'F'
    )
    var lineMaxSize = 16
    var len = Math.min(size, lineMaxSize)
    var offsetTemp = offset
    var extra = 0
    // Reserves space for up to two 16-byte lines plus 4 extra characters for the marker when bytes
    // are skipped.
    var maxSize = Math.min(size, lineMaxSize * 2)
    if (maxSize < size) {
      extra += 4
    }
    val charArray = CharArray(maxSize * 3 + extra)
    var index = 0
    // The first pass writes the first line. When size is at most 16, the second pass rewrites the
    // same cells.
    for (lineSize in 2 downTo 1) {
      for (i in 0 until len) {
        val b: Int = buf[offsetTemp + i].toInt()
        val pos = i * 3 + index
        charArray[pos] = hexCh[b shr 4 and 0xF]
        charArray[pos + 1] = hexCh[b and 0xF]
        charArray[pos + 2] = ' '
      }
      if (size > lineMaxSize) {
        len = Math.min(size - 16, 16)
        // Moves to the last len bytes of the range; for 20 bytes that is offset plus 16, which
        // gives bytes 16–19.
        offsetTemp += size - len
        index = 48
        if (size > lineMaxSize * 2) {
          charArray[index++] = '.'
          charArray[index++] = '.'
          charArray[index++] = '.'
          charArray[index++] = ' '
        }
      }
    }
    return String(charArray)
  } catch (e: Exception) {
    Log.e("SerialPortUtils", "bytesArrayToHexStr: ${Log.getStackTraceString(e)}")
    return ""
  }
}
