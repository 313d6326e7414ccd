/*
 * Reads and writes single-byte camera registers through control transfers. Each register address
 * is packed into a four-byte buffer, low byte first. A write sends address and value in one
 * transfer. A read sends the address, then reads the same buffer back and takes its third byte.
 * read() reports occlusion from the lowest bit of the sensor register. The infrared methods write
 * 0 or 0x04 to the light register.
 */
package com.zenretra.facesdk.other.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * 通过 USB 方式获取相机传感器
 */
class UsbCameraSensor(private var usbDevice: UsbDevice, private var mUsbDeviceConnection: UsbDeviceConnection) {

    /**
     * 读取传感器状态
     * 0 正常、1 遮挡
     */
    fun read(): Int {
        val value = ByteArray(1)
        readUsbCameraRegister(SENSOR_ADDRESS, value, 1)
        // A failed read leaves the byte at 0, giving "0" and so SENSOR_NORMAL.
        val state = Integer.toString(value[0].toInt(), 2)
        // 只读最后一个 bit 位
        val lastBit = state.last()
        // The last character is the lowest bit, even for a negative byte. Byte 3 gives "11" and
        // occlusion; -128 gives "-10000000" and normal.
        return if (lastBit == SENSOR_OCCLUDE_CHAR) SENSOR_OCCLUDE else SENSOR_NORMAL
    }

    /**
     * 关闭 RK 相机红外灯
     */
    fun closeInfraredLight(): Boolean {
        val data = byteArrayOf(0)
        return writeUsbCameraRegister(INFRARED_LIGHT_ADDRESS, data, 1)
    }

    /**
     * 开启 RK 相机红外灯
     */
    fun openInfraredLight(): Boolean {
        return writeUsbCameraRegister(INFRARED_LIGHT_ADDRESS, byteArrayOf(0x04), 1)
    }

    private fun claimInterface() {
        if (usbDevice.interfaceCount > 0) {
            mUsbDeviceConnection.claimInterface(usbDevice.getInterface(0), true)
        }
    }

    private fun readUsbCameraRegister(startAddress: Int, value: ByteArray, length: Int): Boolean {
        if (value.size < length) return false
        claimInterface()
        var address = startAddress
        for (i in 0 until length) {
            // For 0x8200 the buffer is 0x00, 0x82, 0x00, 0xFF. The read transfer below overwrites
            // it, and index 2 holds the register value.
            val data = byteArrayOf(address.toByte(), (address shr 8).toByte(), 0x00, 0xFF.toByte())
            address++
            if (mUsbDeviceConnection.controlTransfer(
                    0x21, 0x01, 0x100, 0x0300/*LS DS*/, data, 4, 1000
                ) < 0
            ) {
                // Returns on the first failed transfer; bytes read before it stay in value.
                return false
            }
            if (mUsbDeviceConnection.controlTransfer(
                    0xa1, 0x81, 0x100, 0x300/*LS DS*/, data, 4, 1000
                ) < 0
            ) {
                return false
            }
            value[i] = data[2]
        }

        return true
    }

    private fun writeUsbCameraRegister(startAddress: Int, data: ByteArray, length: Int): Boolean {
        if (data.size < length) return false
        claimInterface()
        var address = startAddress
        for (i in 0 until length) {
            // For 0x8201 with 0x04 the buffer is 0x01, 0x82, 0x04, 0x00. Each later byte goes to
            // the next address.
            val d = byteArrayOf(address.toByte(), (address shr 8).toByte(), data[i], 0x00)
            address++
            if (mUsbDeviceConnection.controlTransfer(
                    0x21, 0x01, 0x100, 0x0300/*LS DS*/, d, 4, 1000
                ) < 0
            ) {
                return false
            }
        }
        return true
    }

    companion object {
        const val SENSOR_NORMAL = 0
        const val SENSOR_OCCLUDE = 1

        private const val SENSOR_ADDRESS = 0x8200
        private const val INFRARED_LIGHT_ADDRESS = 0x8201

        private const val SENSOR_OCCLUDE_CHAR = '1'
    }
}
