/*
 * Switches a USB camera's light by sending two-byte control transfers on an open connection, and
 * reads the first byte back the same way. Before every transfer it claims interface 0 with force,
 * if the device has any interface. A write counts as successful when controlTransfer returns a
 * non-negative value.
 */
package com.zenretra.facesdk.other.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * RK 平台相机补光灯
 */
class UsbCameraLight(private val mUsbDevice: UsbDevice, private var mUsbDeviceConnection: UsbDeviceConnection) {


    private fun claimInterface() {
        if (mUsbDevice.interfaceCount > 0) {
            mUsbDeviceConnection.claimInterface(mUsbDevice.getInterface(0), true)
        }
    }

    fun setDefaultState(): Boolean {
        var result = true
        // Both writes are tried even if the first fails. The result is false if either fails, so a
        // partial failure still leaves 0x00 as the last value sent.
        if (!writeBacklight(0x01)) {
            result = false
        }
        if (!writeBacklight(0x00)) {
            result = false
        }
        return result
    }

    fun setState(state: Int): Boolean {
        // Only the low byte is sent. For example, 258 becomes 2 and 255 becomes -1, which is sent
        // as 0xFF.
        return writeBacklight(state.toByte().toInt())
    }

    private fun writeBacklight(state: Int): Boolean {
        claimInterface()
        val data = byteArrayOf(state.toByte(), 0x00)

        val result = mUsbDeviceConnection.controlTransfer(
            0x21, 0x01, 0x100, 0x0200, data, 2, 1000
        )
        return result >= 0 // 成功
    }

    fun read(): Int {
        claimInterface()
        // 读取失败时首字节保持 -1
        val data = byteArrayOf(0xFF.toByte(), 0x00)
        val result = mUsbDeviceConnection.controlTransfer(
            0xa1, 0x81, 0x100, 0x0200, data, 2, 1000
        )
        println("RK 相机红外状态读取结果 ${result > 0}")
        // The byte is returned as a signed value, so anything from 0x80 up comes back negative.
        return data[0].toInt()
    }

    companion object {
        const val LIGHT_INVALID_STATE = -1
        const val LIGHT_DEFAULT_STATE = 0
        const val LIGHT_CLOSE_STATE = 1
        const val LIGHT_OPEN_STATE = 2
    }

}
