/*
 * Enumerates attached USB devices and records in CameraSizeHelper the camera layout each one
 * implies, matched by product name or by a vendor and product id pair. On non-GT hardware it also
 * classes devices through the XML camera filter. Every device is passed to the ID-card and HID
 * module checks. After the loop, some mobile models fall back to a scan-code HID type when no HID
 * module was found. The file also holds a fixed-id ID-card reader test and a 6818-only USB reopen
 * that moves itself off the main thread.
 */
package com.zenretra.facesdk.other.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.R
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.bean.DeviceCameraType
import com.zenretra.facesdk.camera.cameratype.RLSMCameraType
import com.zenretra.facesdk.camera.cameratype.RLZGCameraType
import com.zenretra.facesdk.camera.usbcamera.CommonUsbCamera
import com.zenretra.facesdk.camera.usbcamera.UsbCameraDeviceFilter
import com.zenretra.facesdk.ext.isMainThread
import com.zenretra.facesdk.icidconnection.idcard.checkIDCardModule
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.other.hid.HIDModuleType
import com.zenretra.facesdk.other.hid.checkHIDModuleType
import com.zenretra.facesdk.other.hid.getHidModuleType
import com.zenretra.facesdk.other.hid.setHidModuleType
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.sysPrint

import kotlin.concurrent.thread

/**
 * 读取USB设备信息
 */
fun readUsbDevice() {
    val usbManager = globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    sysPrint("UsbUtils usb devices size: " + usbManager.deviceList.size)
    sysPrint("UsbUtils usb devices: " + usbManager.deviceList)
    val isGT = ESFaceUtils.isGT()
    val systemVersionModifyDate = ESFaceUtils.getSystemVersionModifyDate()
    val isRK = ESFaceUtils.isRK()
    // These flags persist across loop iterations, so a pair of devices is recognised whatever
    // order the device list yields them in.
    var isHasMipi2 = false
    var isHasTW = false
    var isHasI2C = false
    var usbCameraFilter: UsbCameraDeviceFilter? = null
    usbManager.deviceList.values.forEach { usbDevice: UsbDevice ->
        // 其他型号 读取usb 摄像头设备信息
        if (!isGT) {
            // The filter is loaded only once, from the first entry of the XML filter list, and is
            // never loaded on GT hardware.
            if (usbCameraFilter == null)
                usbCameraFilter = UsbCameraDeviceFilter.getDeviceFilters(
                    globalApplication(),
                    R.xml.easco_usb_camera_device_filter
                )[0]
            checkUsbCamera(usbCameraFilter!!, usbDevice)
        }

        // 设置双USB摄像头设备类型
        if (usbDevice.productName == "SVS IR USB camera" || usbDevice.productName == "SVS RGB USB camera") {
            CameraSizeHelper.getInstance().deviceCameraType =
                DeviceCameraType.DOUBLE_USB_SVS
        } else if (usbDevice.productName == "SHUNCCM-L" || usbDevice.productName == "IRCmaera-L") {
            CameraSizeHelper.getInstance().deviceCameraType =
                DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE
        } else {
            val vendorId = usbDevice.vendorId
            val productId = usbDevice.productId
            if (vendorId == 0x04c5 && productId == 0x6367) {
                CameraSizeHelper.getInstance().deviceCameraType = DeviceCameraType.MIPI_USB_1
            } else if (vendorId == 0x2C7F && productId == 0x1A54) {
                CameraSizeHelper.getInstance().deviceCameraType = DeviceCameraType.MIPI_USB_2
            } else if (vendorId == 0x0C45 && productId == 0x636b) {
                //(横向 TW) 双红外双广角
                CameraSizeHelper.getInstance().deviceCameraType =
                    DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE
            }
            // This applies only on RK hardware whose system version value is at or above the
            // threshold, and it can overwrite the type set just above.
            if (isRK && systemVersionModifyDate >= 20241219L){
                if (vendorId == 0x0C45 && productId == 0x636b) {//2色 横
                    isHasTW = true
                } else if (vendorId == 0x2C7F && productId == 0x1A54) {//3色 纵 通用2
                    isHasMipi2 = true
                } else if (vendorId == 0x32E6 && productId == 0x9221) {//2色 横 通用i2c
                    isHasI2C = true
                }
                // Example: the 0x2C7F/0x1A54 device is seen first and sets isHasMipi2. The
                // 0x0C45/0x636b device then sets DOUBLE_USB_TW_LANDSCAPE above, and here both
                // flags are true, so the type becomes DOUBLE_USB_TW. When all three flags are set,
                // this branch is tested first and wins over the i2c type.
                if (isHasMipi2 && isHasTW){//先判断3色的
                    CameraSizeHelper.getInstance().deviceCameraType = DeviceCameraType.DOUBLE_USB_TW
                }else if (isHasMipi2 && isHasI2C) {//通用i2c
                    CameraSizeHelper.getInstance().deviceCameraType = DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE_i2C
                }
            }
        }
        // Runs for every device, whether or not it matched a camera.
        checkIDCardModule(usbDevice)
        checkHIDModuleType(usbDevice)
        sysPrint("UsbUtils usb info：vid: ${usbDevice.vendorId}  pid: ${usbDevice.productId}  deviceName: ${usbDevice.deviceName}  productName: ${usbDevice.productName}  ManufactureName: ${usbDevice.manufacturerName}")
    }
    // 移动设备未检测到HID模块时，指定为扫码类型
    if ((ESFaceUtils.isGTR366Mobile() || ESFaceUtils.isR350()) && getHidModuleType() == HIDModuleType.MODULE_TYPE_NOT_EXIST) {
        sysPrint("UsbUtils Mobile，Specify HID type as ${HIDModuleType.MODULE_TYPE_SCAN_QRCODE_GT_MOBILE}")
        setHidModuleType(HIDModuleType.MODULE_TYPE_SCAN_QRCODE_GT_MOBILE)
    }
    sysPrint("UsbUtils HIDModule：${getHidModuleType()}")
    sysPrint("UsbUtils IDCardModule：$idCardModuleType")
}

private fun checkUsbCamera(
    usbCameraFilter: UsbCameraDeviceFilter,
    usbDevice: UsbDevice
) {
    // Only devices the filter matches and does not exclude are classed. The checks below run in
    // order, and the first that passes decides the type.
    if (usbCameraFilter.matches(usbDevice)) {
        if (!usbCameraFilter.isExclude) { // 判断相机
            val productName = usbDevice.productName ?: ""
            if (CommonUsbCamera.isScanQRCodeUsbCamera3(productName)) {
                // 扫码相机 3
                CameraSizeHelper.getInstance().qrCodeUsbCameraType =
                    RLSMCameraType.QR_CODE_CAMERA_3
            } else if (CommonUsbCamera.isScanQRCodeUsbSenseCamera(productName)) {
                // 扫码双目相机
                CameraSizeHelper.getInstance().qrCodeUsbCameraType =
                    RLSMCameraType.QR_CODE_CAMERA_SENSE
            } else if (CommonUsbCamera.isScanQRCodeUsbCamera(productName)) {
                // 扫码相机
                CameraSizeHelper.getInstance().qrCodeUsbCameraType =
                    RLSMCameraType.QR_CODE_CAMERA_1
            } else if (CommonUsbCamera.isUsbGateVLCamera3(productName)) {
                // 闸机相机 3
                CameraSizeHelper.getInstance().gateCameraType = RLZGCameraType.RLZG_CAMERA_3
            } else if (CommonUsbCamera.isUsbGateVLCamera2(productName)) {
                // 闸机相机 2
                CameraSizeHelper.getInstance().gateCameraType = RLZGCameraType.RLZG_CAMERA_2
            } else if (CommonUsbCamera.isUsbGateVLCamera(productName)) {
                // 闸机相机
                CameraSizeHelper.getInstance().gateCameraType = RLZGCameraType.RLZG_CAMERA_1
            } else {
                // 6818 上其他名称含 Camera 的设备视为存在USB相机
                if (productName.contains("Camera")) {
                    if (ESFaceUtils.isSamsung6818())
                        CameraSizeHelper.getInstance().isExistUsbCamera = true
                }
            }
        }
    }
}

/**
 * 是否为身份证读卡器
 */
fun isIDCardReader(device: UsbDevice?): Boolean {
    // A null device is not a reader. Otherwise only the single vendor and product id pair below
    // qualifies.
    if (device == null) return false
    val vendorId = device.vendorId
    val productId = device.productId
    return vendorId == 0x0400 && productId == 0xc35a
}

/**
 * 仅仅适合6818
 */
// 重启usb相机
fun reopenUsb(isIgnoreQRCodeCamera: Boolean = true) {
    // On any other hardware this call does nothing.
    if (ESFaceUtils.isSamsung6818()) {
        // When called on the main thread, it reruns itself on a new thread with the same flag and
        // returns. The rerun is off the main thread, so it proceeds to the steps below.
        if (isMainThread()) {
            logError("这个方法是耗时操作，需要在子线程")
            thread {
                reopenUsb(isIgnoreQRCodeCamera)
            }
            return
        }
        // The in-process broadcast is sent before the GPIO reopen, so receivers are notified
        // before the hardware call starts.
        LocalBroadcastManager.getInstance(globalApplication())
            .sendBroadcast(Intent("action_reopen_usb"))
        FaceSdkApplication.GPIO.reopenUsbWell(isIgnoreQRCodeCamera)
    }
}
