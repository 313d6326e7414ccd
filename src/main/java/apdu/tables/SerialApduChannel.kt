/*
 * Builds framed commands for the serial module, sends them through one SerialManager and splits
 * each reply into a status byte and a payload. sendAndParse chains wrapApdu, sendRaw and
 * parseResponse in that order, and callers share the single instance created lazily in initApdu.
 * checkDigit is a separate weighted checksum over a text string.
 */
package apdu.tables

import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class SerialApduChannel {

    val serialManager = SerialManager()
    // 加权校验码
    private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    /**
     * The weights repeat 7, 3, 1 by character position.
     */
    private val weights = intArrayOf(7, 3, 1)

    /**
     * APDU帧封装：添加帧头、长度和固定字节 0x16
     * @param apduByteArray APDU命令字节
     * @return 完整的Serial APDU帧字节
     */
    fun wrapApdu(apduByteArray: ByteArray): ByteArray {
        var result = ByteArray(0)
        if (apduByteArray.isEmpty()) {
            return result
        }
        // 帧头 + 长度 + 0x16 + APDU数据
        result = byteArrayOf(0xAA.toByte())
        // The length counts the APDU plus the 0x16 byte. A 5-byte APDU gives 6, hex "6", padded to
        // "06", so the frame is AA 06 16 followed by the 5 bytes. An APDU length of 301 gives
        // "12d", padded to "012d", which becomes two length bytes.
        val hex = Integer.toHexString(apduByteArray.size + 1)
        val packLength = if (apduByteArray.size + 1 < 256) {
            BytesUtils.hexStringToBytes(if (hex.length < 2) "0$hex" else hex)
        } else {
            BytesUtils.hexStringToBytes(if (hex.length < 4) "0$hex" else hex)
        }
        result += packLength
        result += 0x16.toByte()
        result += apduByteArray
        return result
    }

    /** 加权校验码计算 */
    fun checkDigit(source: String): Int {
        var ret = -1
        try {
            var retNum = 0
            for (i in source.indices) {
                // A '<' adds nothing but still advances the position, so it changes which weight
                // the next character gets. For "AB1" the sum is 10*7 + 11*3 + 1*1 = 104, giving 4.
                if (source[i] == '<')
                    continue
                retNum += alphabet.indexOf(source[i]) * weights[i % 3]
            }
            ret = retNum % 10
        } catch (e: Exception) {
        }
        return ret
    }

    /**
     * 解析应答数据
     * @param bytes 模块返回的完整帧字节
     * @return 一个Pair，first 对应 response[2], second 对应 去除头的有效数据
     */
    fun parseResponse(bytes: ByteArray?): Pair<Byte?, ByteArray?> {
        var status1: Byte? = null
        var status2: Byte? = null
        var data: ByteArray? = null
        if (bytes == null) {
            return Pair(status1, data)
        }
        try {
            if (bytes.size >= 3 && bytes[0] == 0xAA.toByte()) {
                var recvLength = bytes[1].toInt()
                if (recvLength < 0) {
                    recvLength += 256
                }
                status1 = bytes[2]
                // A length byte of 3 or less means the frame has no payload, so the data is set to
                // 90 00.
                if (recvLength - 3 <= 0) {
                    status1 = bytes[2]
                    status2 = 0x90.toByte()
                    data = byteArrayOf(status2, 0)
                } else {
                    status1 = bytes[2]
                    // The payload runs from index 3 up to the length value, exclusive. A length
                    // past the array end throws, and the catch leaves both the status and the data
                    // null.
                    data = bytes.copyOfRange(3, recvLength )
                }
            }
        } catch (e: Exception) {
            status1 = null
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }
        return Pair(status1, data)
    }

    /** 核心发送接收，返回原始字节 */
    fun sendRaw(bytes: ByteArray, outtime: Int): ByteArray {
        return try {
            serialManager.sendWithReturn(bytes, outtime)
        } catch (e: Exception) {
            LogUtils.i("readcard", "sendWithReturn异常： ${e.message}")
            // An empty reply has fewer than 3 bytes, so parseResponse turns it into a null status
            // and null data.
            return byteArrayOf()
        }
    }

    /** 发送并解析：对外统一入口 */
    fun sendAndParse(
        bytes: ByteArray,
        timeOut: Int = 100
    ): Pair<Byte?, ByteArray?> {
        return parseResponse(sendRaw(wrapApdu(bytes), timeOut))
    }

    companion object {
        // 懒加载实例，线程安全模式
        val initApdu: SerialApduChannel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SerialApduChannel() }
    }
}
