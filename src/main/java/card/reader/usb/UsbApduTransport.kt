/*
 * Frames commands for a USB reader, writes them to the out endpoint and reads replies in 64-byte
 * packets. transceive hands single-packet replies to parseResponse and joins the payloads of
 * multi-packet replies itself, and readFrame does every read. The connection and endpoints are
 * shared state that must be set before any transfer: while the connection is null, every read
 * returns null and writes are skipped.
 */
package card.reader.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream

class UsbApduTransport {
    private var connection: UsbDeviceConnection? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    private val header = byteArrayOf(0x00.toByte(), 0x6F.toByte())

    fun wrapApdu(apduByteArray: ByteArray): ByteArray {
        var result = ByteArray(0)
        if (apduByteArray.isEmpty()) {
            return result
        }
        // The length counts the two header bytes plus the APDU. A 5-byte APDU gives 7, one byte
        // 0x07, so the frame is 07 00 6F followed by the 5 bytes.
        val length = (apduByteArray.size + header.size)
        val hex = Integer.toHexString(length)
        val packLength = if (length < 256) {
            BytesUtils.hexStringToBytes(if (hex.length < 2) "0$hex" else hex)
        } else {
            BytesUtils.hexStringToBytes(if (hex.length < 4) "0$hex" else hex)
        }
        result += packLength
        result += header
        result += apduByteArray
        return result
    }

    /**
     * USB 收发：下发指令后按固定包长接收，多包时拼接各包数据。
     * @param bytes 下发的指令字节
     * @return Pair(状态字节, 响应数据)；多包拼接时状态字节为 0x70
     */
    fun transceive(bytes: ByteArray, timeout: Int):Pair<Byte?,ByteArray?> {
        try {
            // The write uses a fixed 400 ms timeout; the caller's timeout applies only to reads.
            connection?.bulkTransfer(outEndpoint, bytes, bytes.size, 400)
            val rxPackLen = 0x40
            var read = readFrame(rxPackLen, timeout) ?: byteArrayOf()
            val out = ByteArrayOutputStream()
            if (read.isEmpty() || read.size < 5) {
                return parseResponse(read)
            }
            // Byte 1 of the first packet is taken as the number of packets still to come.
            var frameCount = read[1].toInt()
            if (frameCount == 0) {
                return parseResponse(read)
            }
            var i = 0
            // With frameCount 2 the loop reads three packets. The first packet gives bytes 5 to
            // 63, the middle one bytes 2 to 63, and the last one bytes 2 through the index held in
            // its own byte 0.
            while (frameCount >= 0) {
                if (i == 0) {
                    out.write(read.copyOfRange(5, rxPackLen))
                } else {
                    if (frameCount == 0) {
                        out.write(read.copyOfRange(2, read[0] + 1))
                    } else if (frameCount > 0) {
                        out.write(read.copyOfRange(2, rxPackLen))
                    }
                }
                frameCount--
                i++
                if (frameCount >= 0) {
                    read = readFrame(rxPackLen, timeout) ?: byteArrayOf()
                } else {
                    break
                }
            }
            return Pair(0x70.toByte(), out.toByteArray())
        } catch (e: Exception) { }
        return parseResponse(null)
    }

    fun parseResponse(bytes: ByteArray?): Pair<Byte?, ByteArray?> {
        var status1: Byte? = null
        var status2: Byte? = null
        var data: ByteArray? = null
        if (bytes == null) {
            return Pair(status1, data)
        }
        try {
            if (bytes.size >= 5) {
                var recvLength = bytes[0].toInt()
                if (recvLength < 0) {
                    recvLength += 256
                }
                // A reply without 90 00 at bytes 3 and 4 returns a null status and null data.
                if (bytes[3] == 0x90.toByte() && bytes[4] == 0x00.toByte()) {
                    if (recvLength - 4 <= 0) {
                        status1 = bytes[2]
                        status2 = 0x90.toByte()
                        data = byteArrayOf(status2, 0)
                    } else {
                        status1 = bytes[2]
                        if (status1 == 0x70.toByte()) {
                            // 后面跟着数据
                            data = if (recvLength - 4 <= 0) {
                                byteArrayOf(0x90.toByte(), 0x00.toByte())
                            } else {
                                // Byte 0 gives the index of the last payload byte, so a length of
                                // 8 copies bytes 5 to 8.
                                bytes.copyOfRange(5, recvLength + 1)
                            }
                        } else {
                            data = bytes.copyOfRange(5, recvLength + 1)
                        }
                    }
                } else {
                    return status1 to data
                }
            }
        } catch (e: Exception) {
            status1 = null
        }
        return status1 to data
    }

    fun readFrame(length:Int, timeout: Int):ByteArray? {
        val buffer = ByteArray(length)
        // The whole buffer is returned whatever length was read, so callers rely on the length
        // bytes rather than the array size.
        val len = connection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeout)
        if (len == null || len == -1) {
            return null
        }
        return buffer
    }

    companion object {
        // 懒加载实例，线程安全模式
        val initApdu: UsbApduTransport by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbApduTransport() }
    }
}
