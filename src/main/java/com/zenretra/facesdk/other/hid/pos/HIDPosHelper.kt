/*
 * Drives a USB HID card-reader POS unit through the FixedHIDManager singleton. Construction sets
 * the manager's logging from the app's debug config and opens the device with two callbacks: one
 * reports an open failure to the listener, the other delivers decoded text. The companion checks
 * tell the two supported units apart by vendor ID, product ID and manufacturer name. release
 * closes the HID and drops the listener, so later data callbacks reach no one; the remaining
 * methods forward straight to the manager.
 */
package com.zenretra.facesdk.other.hid.pos

import android.hardware.usb.UsbDevice

import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.other.hid.IHID
import com.zenretra.facesdk.other.hid.IHIDResultListener
import com.zenretra.facesdk.utils.log.logInfo
import com.cynefen.hidlib.callback.HIDDataListener
import com.cynefen.hidlib.callback.HIDOpenListener

/**
 * 读卡POS一体机。
 */
class HIDPosHelper(private var mListener: IHIDResultListener?) : IHID {

    companion object {
        /**
         * HID 读卡POS一体机
         */
        fun isHIDPosModule(device: UsbDevice?): Boolean {
            // A null device never matches, so callers can pass an unresolved lookup directly.
            if (device == null) {
                return false
            }

            val vendorId = device.vendorId
            val productId = device.productId
            val manufacturerName = device.manufacturerName

            // All three values must match: vendor 0x1FCA with product 0x5AA7 matches neither this
            // check nor isHIDWithPosModule.
            return vendorId == 0x1FCA && productId == 0x5AA8 && manufacturerName == "WCM"
        }

        /**
         * 带有POS功能的读卡一体机
         */
        fun isHIDWithPosModule(device: UsbDevice?): Boolean {
            if (device == null) {
                return false
            }

            val vendorId = device.vendorId
            val productId = device.productId
            val manufacturerName = device.manufacturerName

            return vendorId == 0x1FC9 && productId == 0x5AA7 && manufacturerName == "WCM"
        }
    }


    init {
        logInfo("初始化 ----- HID ")

        FixedHIDManager.getInstance().enableLog(FaceSdkApplication.instance().config.isDebug)
        FixedHIDManager.getInstance().openHID(globalApplication(), object : HIDOpenListener {
            override fun openSuccess(index: Int) {
                logInfo("设备打开成功 ----- ")
            }

            override fun openError(errorCode: Int) {
                mListener?.onInitFailure(errorCode, "设备打开失败")
            }
        }, object : HIDDataListener {
            override fun onDataReceived(type: Byte, data: String?) {
                logInfo("回调数据 ----- $data")
                //data 可能为空，去掉末尾的 \r 后回调
                if (data != null) {
                    // Only a single trailing \r is stripped: "123\r" becomes "123", while
                    // "123\r\n" is passed on unchanged because it does not end in \r.
                    mListener?.onCompleteData(data.removeSuffix("\r"))
                }
            }

            // Raw bytes are only logged by length and are never forwarded to the listener.
            override fun onOriginalDataReceived(type: Byte, bytes: ByteArray?, length: Int) {
                logInfo("回调数据222 ----- $length")
            }
        })
    }

    /**
     * 释放
     */
    override fun release() {
        FixedHIDManager.getInstance().closeHID()
        // Once the listener is null, the ?. calls in the callbacks above discard anything that
        // still arrives.
        mListener = null
    }

    /**
     * 模块拔掉删除这个设备
     */
    fun deviceRemove() {
        FixedHIDManager.getInstance().deviceRemove()
    }

    /**
     * 获取usb 权限，重新链接
     */
    fun getReadUsbPermission() {
        FixedHIDManager.getInstance().getReadUsbPermission()
    }

    /**
     * 设置读卡数据的输出格式
     */
    override fun setHIDPosFormat(format: String): Boolean {
        // Returns the manager's result as-is, so false comes from the manager, not from this
        // class.
        return FixedHIDManager.getInstance().setFormat(format)
    }
}
