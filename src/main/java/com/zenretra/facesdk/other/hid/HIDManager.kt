/*
 * Chooses and owns the active IHID implementation from the shared module type, and keeps a USB
 * attach/detach receiver for the module types that depend on USB devices. init stores the listener
 * and builds a helper. A USB insertion classifies the device and, after 2000 ms, re-runs
 * initDevice, which first tears down the current helper and schedules the rebuild 5000 ms later.
 * Key events are forwarded only while the active helper is an HIDHelper, and release drops the
 * helper, the listener and the receiver.
 */
package com.zenretra.facesdk.other.hid

import android.hardware.usb.UsbDevice
import android.view.KeyEvent

import com.obrovio.udiskfileselector.usb.USBBroadCastReceiver
import com.obrovio.udiskfileselector.usb.UsbHelper
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.helper.GT2290UsbBugFixed
import com.zenretra.facesdk.other.hid.mobile.GTMobileQRCodeHelper
import com.zenretra.facesdk.other.hid.pos.FixedHIDManager
import com.zenretra.facesdk.other.hid.pos.HIDPosHelper
import com.zenretra.facesdk.other.hid.postserialport.HIDSerialPortHelper
import com.zenretra.facesdk.other.hid.postserialport.HIDSerialPortHelperGT
import com.zenretra.facesdk.other.hid.postwo.HIDPosTwoHelper
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.sysPrint

class HIDManager {

    private var mListener: IHIDResultListener? = null
    private var mHID: IHID? = null
    private var mUsbHelper: UsbHelper? = null


    /**
     * The listener must be set before initDevice, because each helper receives it at construction.
     */
    fun init(listener: IHIDResultListener){
        this.mListener = listener
        initDevice()
    }

    fun release(){
        mHID?.release()
        this.mListener = null
        releaseUsbHelper()
        defaultRemoveCallback(this, initDeviceRunnable)
    }

    /**
     * Returns false when the active helper is not an HIDHelper or no helper exists.
     */
    fun analysisKeyEvent(event: KeyEvent): Boolean{
        (mHID as? HIDHelper)?.let {
            return it.analysisKeyEvent(event)
        }
        return false
    }

    fun getHID(): IHID? {
        return this.mHID
    }

    /**
     * 释放usb相关
     */
    private fun releaseUsbHelper(){
        this.mUsbHelper?.unRegisterReceiver()
        this.mUsbHelper = null
    }

    /**
     * Rebuilding a helper takes two passes: the first releases the existing one and reschedules
     * itself, and the second finds mHID null and builds a new one. After an insertion, that is
     * about 2000 + 5000 ms before the new helper exists.
     */
    private fun initDevice(){
        //已存在则先释放，延迟后重新初始化
        if(mHID != null){
            //执行一次就进行释放处理
            mHID!!.release()
            mHID = null
            //重新调用定时器进行检测
            defaultPostDelayed(
                this,
                5000L, initDeviceRunnable)
            return
        }

        val hidModuleType = getHidModuleType()
        when(hidModuleType){
            // USB-dependent types make sure the receiver is registered; the TTL and GT mobile
            // types leave any existing receiver as it is.
            HIDModuleType.MODULE_TYPE_SCAN_QRCODE_POS -> {
                initUsbHelper()
                mHID = HIDPosHelper(mListener)
            }
            HIDModuleType.MODULE_TYPE_SCAN_QRCODE_WITH_POS -> {
                initUsbHelper()
                mHID = HIDHelper(mListener)
            }
            HIDModuleType.MODULE_TYPE_SCAN_QRCODE_POS_TWO -> {
                initUsbHelper()
                mHID = HIDPosTwoHelper(mListener)
            }
            HIDModuleType.MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT -> {
                initUsbHelper()
                mHID = if(!ESFaceUtils.isGTR229() && !ESFaceUtils.isGTPopPay()){
                    HIDSerialPortHelper(mListener)
                }else{
                    HIDSerialPortHelperGT(mListener)
                }
            }
            HIDModuleType.MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT_TTL -> {
                mHID = HIDSerialPortHelper(mListener)
            }
            HIDModuleType.MODULE_TYPE_SCAN_QRCODE_GT_MOBILE -> {
                mHID = GTMobileQRCodeHelper(mListener)
            }
            else -> {
                // READ_CARD and NOT_EXIST end up here in keyboard mode; dropping the receiver
                // means later USB insertions no longer trigger detection through this manager.
                mHID = HIDHelper(mListener)
                //释放对usb的监听
                releaseUsbHelper()
            }
        }
    }

    /**
     * 插入usb后定时器执行
     */
    private val initDeviceRunnable = SafeRunnable {
        // Re-posts through mainSafePost, so initDevice runs from that queue rather than directly
        // inside the delayed callback.
        mainSafePost(this, SafeRunnable {
            initDevice()
        })
    }

    private fun initUsbHelper(){
        // Registers at most one receiver per manager.
        if(mUsbHelper != null){
            return
        }
        mUsbHelper = UsbHelper(globalApplication())
        mUsbHelper!!.registerReceiver(object: USBBroadCastReceiver.UsbListener{
            override fun insertUsb(deviceAdd: UsbDevice) {
                // Classifies the device into the shared module type before the delayed rebuild
                // reads it.
                checkHIDModuleType(deviceAdd)
                defaultPostDelayed(
                    this, INSERT_USB_DELAY_INIT_TIME.toLong(), initDeviceRunnable
                )
                mListener?.onLog(1, "usb insertUsb")
                sysPrint("HIDManager usb Device insertion ---- ${HIDSerialPortHelper.isHIDSerialPortModule(deviceAdd)} ${deviceAdd?.vendorId} ${deviceAdd?.productId}")
            }

            override fun removeUsb(deviceRemove: UsbDevice) {

                sysPrint("HIDManager usb The device pops up ---- ${HIDSerialPortHelper.isHIDSerialPortModule(deviceRemove)} ${deviceRemove?.vendorId} ${deviceRemove?.productId}")
                // A removal cancels any rebuild still pending from an insertion.
                defaultRemoveCallback(this, initDeviceRunnable)
                // A POS removal resets the type and tells the current POS helper. A with-POS or
                // card-reader removal only resets the type, and the current helper stays until the
                // next initDevice. A serial-port removal releases a serial helper but keeps the
                // type.
                if(HIDPosHelper.isHIDPosModule(deviceRemove)){
                    setHidModuleType(HIDModuleType.MODULE_TYPE_NOT_EXIST)
                    (mHID as? HIDPosHelper)?.let {
                        it.deviceRemove()
                    }
                }
                else if(HIDPosHelper.isHIDWithPosModule(deviceRemove) ||
                        HIDHelper.isHidReadCardDevice(deviceRemove)){
                    setHidModuleType(HIDModuleType.MODULE_TYPE_NOT_EXIST)
                }
                else if(HIDSerialPortHelper.isHIDSerialPortModule(deviceRemove)){
                    if(mHID is HIDSerialPortHelper
                        || mHID is HIDSerialPortHelperGT
                    ){
                        if(ESFaceUtils.isGTR229()){
                            GT2290UsbBugFixed.check()
                        }
                        mHID?.release()
                    }
                }
            }

            override fun getReadUsbPermission(usbDevice: UsbDevice) {
                // Permission results are passed on only for a POS module, and only to a POS
                // helper.
                if(HIDPosHelper.isHIDPosModule(usbDevice)){
                    (mHID as? HIDPosHelper)?.let {
                        it.getReadUsbPermission()
                    }
                }
            }

        }, FixedHIDManager.ACTION_USB_PERMISSION)
    }


    companion object{
        private const val RELEASE_DELAY_INIT_TIME = 5000
        private const val INSERT_USB_DELAY_INIT_TIME = 2000
    }
}
