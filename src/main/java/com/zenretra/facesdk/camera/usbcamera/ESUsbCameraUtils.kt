/*
 * Decides whether a USB device is the camera wanted for a type, by exact product-name comparison.
 */
package com.zenretra.facesdk.camera.usbcamera

import android.hardware.usb.UsbDevice
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.usbcamera.two.UsbDeviceData

object ESUsbCameraUtils {
    fun isTargetUsbCamera(device: UsbDevice, cameraType: CameraType, usbDeviceData: UsbDeviceData?): Boolean {
        // Known device data overrides cameraType entirely.
        if (usbDeviceData != null) {
            return usbDeviceData.productName == device.productName
        }
        // QR-code type accepts four names and gate VL only USB_GATE_VL_CAMERA; e.g. a device named
        // USB_GATE_CAMERA_2 with CAMERA_TYPE_GATE_VL gives false. Other types always give false.
        return when (cameraType) {
            CameraType.CAMERA_TYPE_USB_QR_CODE -> {
                CommonUsbCamera.isScanQRCodeUsbCamera(device.productName)
                        || CommonUsbCamera.isScanQRCodeUsbSenseCamera(device.productName)
                        || CommonUsbCamera.isScanQRCodeUsbCamera3(device.productName)
            }
            CameraType.CAMERA_TYPE_GATE_VL -> {
                CommonUsbCamera.isUsbGateVLCamera(device.productName)
            }
            else -> {
                false
            }
        }
    }
}
