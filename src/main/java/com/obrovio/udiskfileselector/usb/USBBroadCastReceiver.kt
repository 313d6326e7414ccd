/*
 * Converts USB broadcasts into UsbListener calls. A permission reply becomes a granted or refused
 * callback, and a device attach or detach becomes an insert or remove callback. Each branch needs
 * the UsbDevice extra and returns silently without it. With no listener set, nothing happens.
 */
package com.obrovio.udiskfileselector.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class USBBroadCastReceiver(private val mPermissionAction: String? = null) : BroadcastReceiver() {

    constructor() : this("")

    private var usbListener: UsbListener? = null

    companion object {
        //    USB 权限请求广播的 action
        const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // A permission reply is accepted under either the fixed action or the caller-supplied one.
        // When mPermissionAction is null, only the fixed action can match, because action is
        // non-null here.
        if (action == ACTION_USB_PERMISSION || action == mPermissionAction) {
            val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // A missing grant extra defaults to false, so it is reported as a refusal.
            val grantResults = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            if (grantResults) {
                // 用户同意授权
                usbListener?.getReadUsbPermission(usbDevice)
            } else {
                // 用户不同意授权
                usbListener?.failedReadUsb(usbDevice)
            }
        } else if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            usbListener?.insertUsb(usbDevice)
        } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
            val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            usbListener?.removeUsb(usbDevice)
        }
    }

    fun setUsbListener(usbListener: UsbListener?) {
        this.usbListener = usbListener
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface UsbListener {

        fun getReadUsbPermission(usbDevice: UsbDevice) {

        }

        fun failedReadUsb(usbDevice: UsbDevice) {

        }

        fun insertUsb(deviceAdd: UsbDevice) {

        }

        fun removeUsb(deviceRemove: UsbDevice) {

        }
    }


}
