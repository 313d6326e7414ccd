/*
 * Holds the module type shared by every HIDManager. USB insertions classify a device into it, POS
 * and card-reader removals reset it, and initDevice reads it to pick a helper.
 */
package com.zenretra.facesdk.other.hid

import android.hardware.usb.UsbDevice

import com.zenretra.facesdk.other.hid.pos.HIDPosHelper
import com.zenretra.facesdk.other.hid.postserialport.HIDSerialPortHelper
import com.zenretra.facesdk.other.hid.postwo.HIDPosTwoHelper
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.sysPrint

private var hidModuleType = HIDModuleType.MODULE_TYPE_NOT_EXIST

fun setHidModuleType(value: HIDModuleType){
    sysPrint("HIDUtils HID module：${value}")
    hidModuleType = value
}
fun getHidModuleType(): HIDModuleType{
    // On RK3568Large an unset type reads as TTL serial, although the stored value stays NOT_EXIST.
    if(hidModuleType == HIDModuleType.MODULE_TYPE_NOT_EXIST
        && ESFaceUtils.isRK3568Large()){
        return HIDModuleType.MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT_TTL
    }
    return hidModuleType
}
fun checkHIDModuleType(device: UsbDevice?){
    if(device == null){
        return
    }
    // On GTR229 the first detected type sticks, and later insertions cannot change it.
    if(getHidModuleType() != HIDModuleType.MODULE_TYPE_NOT_EXIST
        && ESFaceUtils.isGTR229()){
        return
    }
    // Checks run in this order and the first match wins; a device that matches none leaves the
    // type unchanged.
    if(HIDPosHelper.isHIDPosModule(device)){
        setHidModuleType(HIDModuleType.MODULE_TYPE_SCAN_QRCODE_POS)
    }
    else if(HIDPosHelper.isHIDWithPosModule(device)){
        setHidModuleType(HIDModuleType.MODULE_TYPE_SCAN_QRCODE_WITH_POS)
    }
    else if(HIDPosTwoHelper.isHIDPosTwoModule(device)){
        setHidModuleType(HIDModuleType.MODULE_TYPE_SCAN_QRCODE_POS_TWO)
    }
    else if(HIDSerialPortHelper.isHIDSerialPortModule(device)){
        setHidModuleType(HIDModuleType.MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT)
    }
    else if(HIDHelper.isHidReadCardDevice(device)){
        setHidModuleType(HIDModuleType.MODULE_TYPE_READ_CARD)
    }
}
