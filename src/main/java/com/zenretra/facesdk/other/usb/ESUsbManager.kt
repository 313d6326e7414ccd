/*
 * Passes system USB attach, detach and permission events from one UsbHelper receiver on to every
 * registered IESUsbListener. The single instance comes from instance(). Adding a listener starts
 * the helper if it is not running. Removing the last listener unregisters the helper and drops it.
 * Each callback copies the listener set under the instance lock, then calls the listeners outside
 * it.
 */
package com.zenretra.facesdk.other.usb

import android.hardware.usb.UsbDevice
import com.obrovio.udiskfileselector.usb.USBBroadCastReceiver
import com.obrovio.udiskfileselector.usb.UsbHelper
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.utils.log.logInfo

/**
 * 监听系统 usb 管理类
 */
class ESUsbManager private constructor() {

    /**
     * Non-null only while the receiver is registered; its null check in initUsbHelper makes
     * repeated starts do nothing.
     */
    private var mUsbHelper: UsbHelper? = null

    /**
     * The LinkedHashSet keeps listeners in the order they were added and ignores duplicates, so a
     * repeated add returns false and adds nothing.
     */
    private val mListener: MutableSet<IESUsbListener> by lazy {
        LinkedHashSet<IESUsbListener>()
    }

    @Synchronized
    private fun startListener() {
        initUsbHelper()
    }

    @Synchronized
    private fun stopListener() {
        mUsbHelper?.unRegisterReceiver()
        mUsbHelper = null
    }

    /**
     * Listeners get a copy of the set. A listener that calls addListener or removeListener during
     * dispatch does not change the loop in progress.
     */
    private fun snapshotListeners(): List<IESUsbListener> = synchronized(this) { mListener.toList() }

    private fun initUsbHelper() {
        if (mUsbHelper != null) return
        mUsbHelper = UsbHelper(globalApplication()).apply {
            registerReceiver(object : USBBroadCastReceiver.UsbListener {

                override fun insertUsb(deviceAdd: UsbDevice) {
                    deviceAdd ?: return
                    for (listener in snapshotListeners()) {
                        listener.insertUsb(deviceAdd)
                    }
                }

                override fun removeUsb(deviceRemove: UsbDevice) {
                    deviceRemove ?: return
                    for (listener in snapshotListeners()) {
                        listener.removeUsb(deviceRemove)
                    }
                }

                // A granted permission is reported as usbPermissionChange(device, true).
                // failedReadUsb below reports the same call with false.
                override fun getReadUsbPermission(usbDevice: UsbDevice) {
                    usbDevice ?: return
                    for (listener in snapshotListeners()) {
                        listener.usbPermissionChange(usbDevice, true)
                    }
                }

                override fun failedReadUsb(usbDevice: UsbDevice) {
                    usbDevice ?: return
                    for (listener in snapshotListeners()) {
                        listener.usbPermissionChange(usbDevice, false)
                    }
                }

            })
        }
    }

    @Synchronized
    fun addListener(listener: IESUsbListener): Boolean {
        val result = mListener.add(listener)
        // This check is always true after an add, even a duplicate one, so each add calls
        // startListener, which returns at once if the helper is already set.
        if (mListener.isNotEmpty()) {
            startListener() // 启动监听
            logInfo("开始 usb ---- ")
        }
        return result
    }

    @Synchronized
    fun removeListener(listener: IESUsbListener): Boolean {
        val result = mListener.remove(listener)
        // The helper is stopped only when a listener was really removed and none remain. Removing
        // an unknown listener never stops it.
        if (result && mListener.isEmpty()) {
            stopListener() // 停止监听
            logInfo("停止 usb ---- ")
        }
        return result
    }

    companion object {
        @Volatile
        private var cachedInstance: ESUsbManager? = null

        @JvmStatic
        fun instance() =
            cachedInstance
                ?: synchronized(this) {
                    // Second null check under the lock, so two threads racing here create only one
                    // instance.
                    cachedInstance ?: ESUsbManager().also { cachedInstance = it }
                }
    }
}
