/*
 * Callbacks that ESUsbManager sends out. Each method has an empty default body.
 */
package com.zenretra.facesdk.other.usb

import android.hardware.usb.UsbDevice

/**
 * 接收系统监听到设备的 usb 监听
 */
interface IESUsbListener {

    fun insertUsb(device: UsbDevice) {}

    fun removeUsb(device: UsbDevice) {}

    fun usbPermissionChange(device: UsbDevice, permission: Boolean) {}

}
