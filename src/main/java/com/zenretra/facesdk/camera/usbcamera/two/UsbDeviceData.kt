/*
 * Holds a USB device's product name as an immutable value.
 */
package com.zenretra.facesdk.camera.usbcamera.two

data class UsbDeviceData(
    val productName:String
)
