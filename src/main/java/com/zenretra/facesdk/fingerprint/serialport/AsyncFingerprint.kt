/*
 * Talks to the fingerprint module over FingerprintSerialPort: each command writes a request, waits
 * for the reply and turns it into a status code or a payload. Short commands accept only a 12-byte
 * reply and return its byte 9 as the status, or -1 otherwise. Feature and image uploads start
 * parsing at offset 12 and join a chain of packets through parsePacketData and moveToNext, which
 * share the index, packetNum and data fields. An image is then expanded to one pixel per nibble
 * and wrapped as an 8-bit grayscale BMP. The @Synchronized commands run one exchange at a time
 * over these shared buffers.
 */
package com.zenretra.facesdk.fingerprint.serialport

import android.util.Log
import com.fpreader.fpcore.FPMatch
import com.zenretra.facesdk.fingerprint.utils.FingerprintDataUtils
import com.zenretra.facesdk.utils.log.sysPrint
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.lang.System.arraycopy

/**
 * 与指纹模块通信
 */
class AsyncFingerprint {
    companion object {
        /**
         * 上传特征值
         */
        private const val UP_CHAR_RESPONSE_SIZE = 568

        /**
         * 上传图片
         */
        private const val UP_IMAGE_RESPONSE_SIZE = 40044
    }

    /**
     * 串口通信
     */
    private val mFingerprintSerialPort = FingerprintSerialPort()

    /**
     * 缓存数据
     */
    private val buffer = ByteArray(1024 * 50)

    /**
     * 解析后的数据
     */
    private val data = ByteArray(1024 * 50)

    /**
     * 索引
     */
    private var index = 0

    /**
     * 包号
     */
    private var packetNum = 0


    init {
        // Runs at construction, so the matcher is initialised before a FingerprintMatch built
        // around this instance calls MatchTemplate.
        FPMatch.getInstance().InitMatch(0)
    }

    /**
     * 打开串口
     */
    fun open() {
        mFingerprintSerialPort.openSerialPort()
    }

    /**
     * 关闭串口
     */
    fun close() {
        mFingerprintSerialPort.closeSerialPort()
    }

    /**
     * 上传特征值
     */
    @Synchronized
    fun PSUpChar(): ByteArray? {
        sendCommand(byteArrayOf())
        val size = mFingerprintSerialPort.read(buffer, 100)
        Log.i("xxx", "Size=$size")
        // A short reply yields null, never a partial template.
        if (size >= UP_CHAR_RESPONSE_SIZE) {
            index = 12
            packetNum = 0
            val dataBytes = ByteArray(UP_CHAR_RESPONSE_SIZE)
            arraycopy(buffer, 0, dataBytes, 0, UP_CHAR_RESPONSE_SIZE)
            return parsePacketData(dataBytes)
        }
        return null
    }

    /**
     * 合成模板
     */
    @Synchronized
    fun PSRegModel(): Int {
        sendCommand(byteArrayOf())
        val size = mFingerprintSerialPort.read(buffer, 200)
        printlog("PSRegModel", size)
        return if (size == 12) buffer[9].toInt() else -1
    }

    /**
     * 生成特征值
     */
    @Synchronized
    fun PSGenChar(bufferId: Int): Int {
        val bufferID = bufferId.toByte()
        // The checksum is bufferId + 7 cut to a byte, written at head[12], with bufferId at
        // head[10]; for buffer 1 the last three bytes are 0x01, 0x00, 0x08.
        val checkSum = (bufferId + 7).toByte()
        val head = byteArrayOf(0xEF.toByte(), 0x01, -1, -1, -1, -1, 0x01, 0x00, 0x04, 0x02, 0x00, 0x00, 0x00)
        head[10] = bufferID
        head[12] = checkSum
        sendCommand(head)
        val size = mFingerprintSerialPort.read(buffer, 200)
        printlog("PSGenChar", size)
        // Any reply other than exactly 12 bytes, including none, gives -1.
        return if (size == 12) buffer[9].toInt() else -1
    }

    /**
     * 上传图片
     */
    @Synchronized
    private fun PSUpImage(): ByteArray? {
        sendCommand(byteArrayOf())
        val size = mFingerprintSerialPort.read(buffer, 100)
        Log.i("", "PSUpImage length=$size")
        // The whole reply is copied, and packetNum is reset because getFingerprintImage later
        // reads it as the image height.
        if (size >= UP_IMAGE_RESPONSE_SIZE) {
            val dataBytes = ByteArray(size)
            arraycopy(buffer, 0, dataBytes, 0, size)
            packetNum = 0
            index = 12
            val image = parsePacketData(dataBytes)
            return getFingerprintImage(image)
        }
        return null
    }

    /**
     * 获取图片
     */
    @Synchronized
    fun PSGetImage(): Int {
        sendCommand(byteArrayOf())
        val size = mFingerprintSerialPort.read(buffer, 100)
        printlog("PSGetImage", size)
        return if (size == 12) buffer[9].toInt() else -1
    }

    /**
     * 发送命令
     */
    private fun sendCommand(command: ByteArray) {
        Log.i("", "sendCommand hex=" + FingerprintDataUtils.toHexString(command))
        mFingerprintSerialPort.write(command)
    }

    /**
     * 解析数据包，拼接各包中的数据
     */
    private fun parsePacketData(packet: ByteArray): ByteArray? {
        var packetSize: Short
        var destPos = 0
        var size = 0
        var flag: Boolean
        do {
            // The header bytes index+6 to index+8 must lie inside the reply, or the whole parse
            // yields null.
            if (index < 0 || index + 9 > packet.size) return null
            packetSize = FingerprintDataUtils.getShort(
                packet[index + 7],
                packet[index + 8]
            )
            // Two bytes of the declared length are not copied; the payload starts at index+9.
            val length = packetSize - 2
            // A negative payload, a packet past the reply's end or overflow of data aborts with
            // null and drops the packets already joined.
            if (length < 0 || index + 9 + length > packet.size || destPos + length > data.size) {
                return null
            }
            arraycopy(
                packet,
                index + 9,
                data,
                destPos,
                length
            )
            destPos += length
            ++packetNum
            size += length
            // Example: at index 12 with packetSize 130, 128 bytes are copied from offset 21, and
            // if byte 18 is 0x02 the next header is read at 12 + 139 = 151.
            flag = moveToNext(index + 6, packetSize, packet)
        } while (flag)
        // A chain whose payloads are all empty, such as packets declaring length 2, also returns
        // null.
        if (size != 0) {
            val result = ByteArray(size)
            Log.i("", "**************packetNum=$packetNum")
            arraycopy(data, 0, result, 0, size)
            return result
        }
        return null
    }

    private fun moveToNext(
        position: Int,
        packageLength: Short,
        packet: ByteArray,
    ): Boolean {
        // Only 0x02 continues the chain; any other value ends it after the current packet.
        if (packet[position] == 0x02.toByte()) {
            index += packageLength + 9
            return true
        }
        return false
    }

    /**
     * Each byte becomes two pixels that hold one nibble each in the high half, so 0x5A gives 0x50
     * and then 0xA0; the image is 256 wide and packetNum rows high.
     */
    fun getFingerprintImage(data: ByteArray?): ByteArray? {
        if (data == null) return null
        val img = ByteArray(data.size * 2)
        for (i in data.indices) {
            img[i * 2] = (data[i].toInt() and 0x0f.inv()).toByte()
            img[i * 2 + 1] = (data[i].toInt() shl 4 and 0xf0).toByte()
        }
        return toBmpByte(256, packetNum, img)
    }

    fun SetBandTo115200(): Byte {
        sendCommand(byteArrayOf())
        val size = mFingerprintSerialPort.read(buffer, 100)
        // Uses the same 12-byte status check, mapped to 0 on status 0 and to -1 otherwise.
        return if (size == 12 && buffer[9].toInt() == 0) {
            sysPrint("AsyncFingerprint SetBandTo115200 success --------- ")
            0
        } else
            -1

    }

    /**
     * java生成bmp头文件
     */
    private fun toBmpByte(width: Int, height: Int, data: ByteArray): ByteArray? {
        var buffer: ByteArray? = null
        try {
            val baos = ByteArrayOutputStream()
            val bos = DataOutputStream(baos)
            val bfType = 0x424d
            // The file is a 14-byte file header, a 40-byte info header and a 1024-byte palette,
            // then one byte per pixel; 256 x 2 gives 1078 + 512 = 1590.
            val bfSize = 14 + 40 + 256 * 4 + width * height
            val bfReserved1: Short = 0
            val bfReserved2: Short = 0
            val bfOffBits = 14 + 40 + 256 * 4
            val biSize = 40
            val biWidth = width
            val biHeight = height
            val biPlanes: Short = 1
            val biBitcount: Short = 8
            val biCompression = 0
            val biSizeImage = width * height
            val biXPelsPermeter = 0
            val biYPelsPermeter = 0
            val biClrUsed = 256
            val biClrImportant = 0
            bos.writeShort(bfType)
            bos.write(changeByte(bfSize), 0, 4)
            bos.write(changeByte(bfReserved1.toInt()), 0, 2)
            bos.write(changeByte(bfReserved2.toInt()), 0, 2)
            bos.write(changeByte(bfOffBits), 0, 4)
            bos.write(changeByte(biSize), 0, 4)
            bos.write(changeByte(biWidth), 0, 4)
            bos.write(changeByte(biHeight), 0, 4)
            bos.write(changeByte(biPlanes.toInt()), 0, 2)
            bos.write(changeByte(biBitcount.toInt()), 0, 2)
            bos.write(changeByte(biCompression), 0, 4)
            bos.write(changeByte(biSizeImage), 0, 4)
            bos.write(changeByte(biXPelsPermeter), 0, 4)
            bos.write(changeByte(biYPelsPermeter), 0, 4)
            bos.write(changeByte(biClrUsed), 0, 4)
            bos.write(changeByte(biClrImportant), 0, 4)

            // Grayscale palette: entry i holds i in its first three bytes and 0 in the fourth.
            val palatte = ByteArray(256 * 4)
            for (i in 0..255) {
                palatte[i * 4] = i.toByte()
                palatte[i * 4 + 1] = i.toByte()
                palatte[i * 4 + 2] = i.toByte()
                palatte[i * 4 + 3] = 0.toByte()
            }
            bos.write(palatte)
            bos.write(data)
            bos.flush()
            buffer = baos.toByteArray()
            bos.close()
            baos.close()
        } catch (e: Exception) {
            // Any failure while building is logged, and null is returned.
            e.printStackTrace()
        }
        return buffer

    }

    private fun changeByte(data: Int): ByteArray {
        return byteArrayOf()
    }

    private fun printlog(tag: String, size: Int) {
        // The size must not exceed the shared buffer's length; read already caps it there.
        val dst = ByteArray(size)
        arraycopy(buffer, 0, dst, 0, size)
        Log.i("", tag + "=" + FingerprintDataUtils.toHexString(dst))
    }

    private fun printlog3(tag: String, data: ByteArray?, size: Int) {
        val dst = ByteArray(size)
        arraycopy(data, 0, dst, 0, size)
        Log.i("xxx", tag + "=" + FingerprintDataUtils.toHexString(dst))
    }
}
