/*
 * Finds the attached USB device whose productName equals mProductName, asks for permission if
 * needed, opens it and hands the connection to the callback. A broadcast receiver registered by
 * the first openDevice call retries on attach or permission grant and closes the connection on
 * detach. mState decides which events act. STATE_CLOSE makes the receiver ignore attach and grant
 * events. STATE_REOPEN_USB marks a pending USB reset. release() closes the device and unregisters
 * the receiver.
 */
package com.zenretra.facesdk.other.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.obrovio.udiskfileselector.usb.USBBroadCastReceiver
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import kotlin.concurrent.thread

/**
 * 本类用于管理 usb 设备
 *
 * 打开、关闭、监听 usb 插入 usb 设备
 */
class OpenUsbDeviceHelper(private val mProductName: String, private val mContext: Context, private val mOpenUsbDeviceCallback: OnOpenUsbDeviceCallback) {

    private var mUsbReceiver: USBBroadCastReceiver? = null

    private var mState = STATE_INITIAL

    private var mUsbConnection: UsbDeviceConnection? = null

    fun openDevice() {
        // Only STATE_OPEN blocks a new attempt. Close and initial states restart from
        // STATE_INITIAL, while a pending reset keeps STATE_REOPEN_USB.
        if (mState == STATE_OPEN) {
            logInfo("OpenUsbDeviceHelper 打开失败，当前状态为已打开")
            return
        }
        if (mState != STATE_REOPEN_USB) mState = STATE_INITIAL

        // 注册 USB 插拔及权限广播监听
        registerReceiver()

        val usbManager = globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        var usbHidDevice: UsbDevice? = null // hid 设备
        // If several devices share the name, the last one found in the loop is kept.
        val usbDevices = usbManager.deviceList.values
        for (usbDevice in usbDevices) { // 遍历选择需要使用的相机
            val productName = usbDevice.productName
            if (productName == mProductName) { // 确定 usb
                usbHidDevice = usbDevice
            }
        }
        // No match returns quietly; the receiver is already registered, so a later attach of the
        // product retries.
        if (usbHidDevice == null) {
            return
        }

        if (!usbManager.hasPermission(usbHidDevice)) {
            // The action string matches one in the receiver's filter, so the grant or denial
            // reaches mUsbReceiver and the open resumes in getReadUsbPermission.
            val pendingIntent =
                PendingIntent.getBroadcast(mContext, 0, Intent("com.android.example.USB_PERMISSION"), 0)
            usbManager.requestPermission(usbHidDevice, pendingIntent)
            return
        }

        openDevice(usbHidDevice)
    }

    private fun openDevice(usbDevice: UsbDevice) {
        val usbManager = globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        val usbConnection = usbManager.openDevice(usbDevice)
        // A null connection leaves mState unchanged and calls neither callback.
        if (usbConnection != null) {
            if (usbDevice.interfaceCount <= 0) {
                // While a reset is pending, another device with no interfaces returns at once, so
                // only one reset thread starts per cycle.
                if (mState == STATE_REOPEN_USB) {
                    return
                }
                logError(" OpenUsbDeviceHelper 打开 usb 设备异常，没有 interfaceCount ")
                usbConnection.close() // 关闭会话
                mState = STATE_REOPEN_USB
                thread {
                    // 尝试重启 Usb Well
                    FaceSdkApplication.GPIO.reopenQRCodeCameraUsbWell()
                }
                return
            }
            // The callback runs before mState becomes STATE_OPEN. A successful open during a reset
            // also moves the state from STATE_REOPEN_USB to STATE_OPEN.
            mUsbConnection = usbConnection
            mOpenUsbDeviceCallback.openSuccess(usbDevice, usbConnection)
            mState = STATE_OPEN
        }
    }

    /**
     * STATE_CLOSE stops receiver events from reopening the device, but the receiver stays
     * registered. Only an explicit openDevice() starts again.
     */
    fun closeDevice() {
        mState = STATE_CLOSE
        mUsbConnection?.close()
        mUsbConnection = null
    }

    /**
     * release() closes the connection first, then unregisters the receiver, so no event can reopen
     * the device in between.
     */
    fun release() {
        closeDevice()
        unRegisterReceiver()
    }

    private fun registerReceiver() {
        // Registers at most once; unRegisterReceiver clears the field so a later openDevice can
        // register again.
        if (mUsbReceiver != null) return
        mUsbReceiver = USBBroadCastReceiver().apply {
            setUsbListener(object : USBBroadCastReceiver.UsbListener {

                override fun insertUsb(deviceAdd: UsbDevice) {
                    logInfo("usb 插入 ----- ${mState}")
                    if (deviceAdd?.productName == mProductName && mState != STATE_CLOSE) {
                        // A detach leaves mState at STATE_OPEN. Resetting it to STATE_INITIAL here
                        // lets the public openDevice pass its guard, rescan and request permission
                        // if needed.
                        if (mState != STATE_REOPEN_USB) mState = STATE_INITIAL
                        openDevice()
                    }
                }

                override fun removeUsb(deviceRemove: UsbDevice) {
                    // During a reset the connection is left alone, because that state already
                    // handled the device.
                    if (deviceRemove?.productName == mProductName && mState != STATE_REOPEN_USB) {
                        mUsbConnection?.close()
                        mUsbConnection = null
                    }
                }

                override fun getReadUsbPermission(usbDevice: UsbDevice) {
                    // Opens the granted device directly, without rescanning the device list.
                    if (usbDevice != null && usbDevice.productName == mProductName && mState != STATE_CLOSE) {
                        if (mState != STATE_REOPEN_USB) mState = STATE_INITIAL
                        openDevice(usbDevice)
                    }
                }

                override fun failedReadUsb(usbDevice: UsbDevice) {
                    // Reports failure for any device and in any state.
                    mOpenUsbDeviceCallback.openFailure()
                }

            })
        }
        val intentFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction("com.android.example.USB_PERMISSION")
        }
        // Registered on mContext, the same Context used by unRegisterReceiver.
        mContext.registerReceiver(mUsbReceiver, intentFilter)
    }

    private fun unRegisterReceiver() {
        mUsbReceiver?.let {
            mContext.unregisterReceiver(it)
            mUsbReceiver = null
        }
    }

    companion object {
        private const val STATE_INITIAL = 0
        private const val STATE_OPEN = 1
        private const val STATE_CLOSE = 2

        // 重新打开 usb 设备
        private const val STATE_REOPEN_USB = 3
    }

    interface OnOpenUsbDeviceCallback {
        fun openFailure()
        fun openSuccess(usbDevice: UsbDevice, usbDeviceConnection: UsbDeviceConnection)
    }

}
