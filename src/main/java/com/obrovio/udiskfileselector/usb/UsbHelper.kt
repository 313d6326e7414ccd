/*
 * Owns the registration of a USBBroadCastReceiver for USB attach, detach and permission
 * broadcasts, and forwards these events to a given UsbListener until unRegisterReceiver is called.
 */
package com.obrovio.udiskfileselector.usb

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager

class UsbHelper(private val context: Context) {

    private var mUsbReceiver: USBBroadCastReceiver? = null

    /**
     * Call unRegisterReceiver before registering again. The field keeps only the newest receiver,
     * and only that receiver gets unregistered later.
     */
    fun registerReceiver(usbListener: USBBroadCastReceiver.UsbListener, permissionAction: String? = null) {
        //注册usb 广播
        mUsbReceiver = USBBroadCastReceiver(permissionAction)
        mUsbReceiver?.setUsbListener(usbListener)
        val filter = IntentFilter()
        // 接收usb 插拔的广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // 接收usb 权限的广播
        filter.addAction(USBBroadCastReceiver.ACTION_USB_PERMISSION)
        // The custom action is added to the filter only when one is given. The receiver also
        // treats it as a permission reply.
        if(permissionAction != null) {
            filter.addAction(permissionAction)
        }
        context.registerReceiver(mUsbReceiver, filter)
    }

    fun unRegisterReceiver() {
        if (mUsbReceiver != null) {
            context.unregisterReceiver(mUsbReceiver)
            mUsbReceiver = null
        }
    }

    fun isRegisterReceiver() : Boolean{
        // The reference being non-null is the registration state, and unRegisterReceiver resets it
        // to null.
        return mUsbReceiver != null
    }


}
