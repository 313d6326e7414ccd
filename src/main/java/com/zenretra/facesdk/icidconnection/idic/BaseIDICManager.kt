/*
 * Tracks whether IC reading, ID card reading or both are active on one reader object, kept in
 * mReadType. Each start stores its callback, adds its mode and runs readyInit. Each stop clears
 * its callback and removes its mode, and readyUnInit runs only once neither mode is left.
 * Subclasses do the device work in initEid and unInitEid and may override the USB plug hooks.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.hardware.usb.UsbDevice
import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.other.usb.ESUsbManager
import com.zenretra.facesdk.other.usb.IESUsbListener

/**
 * IDIC 读取抽象类, 保存类型, 通过类型处理
 */
abstract class BaseIDICManager : IIDCardRead, ICardRead {

    /**
     * Modes combine: starting IC while ID is active gives READ_TYPE_ID_WITH_IC, and stopping one
     * side of that falls back to the other.
     */
    companion object {
        const val READ_TYPE_IC = 0           // 只读取IC卡状态
        const val READ_TYPE_ID_CARD = 1      // 只读取ID卡状态
        const val READ_TYPE_ID_WITH_IC = 2   // 同时读取IC,ID卡状态
        const val READ_TYPE_INVALID = -1
    }

    var mReadICCardCallback: IReadCardCallback? = null
        protected set

    var mReadIDCardCallback: IReadIDCardCallback? = null
        protected set

    protected var mReadType = READ_TYPE_INVALID

    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        this.mReadICCardCallback = readCardCallback

        // 原来已经是读取ID卡状态
        if (mReadType == READ_TYPE_ID_CARD)
            mReadType = READ_TYPE_ID_WITH_IC
        else if (mReadType != READ_TYPE_ID_WITH_IC)
            mReadType = READ_TYPE_IC

        // readyInit runs on every start, even when the other mode already started the reader, so
        // initEid is called once per start call.
        readyInit()

        return true
    }

    override fun stopRead() {
        this.mReadICCardCallback = null
        if (mReadType == READ_TYPE_IC)
            mReadType = READ_TYPE_INVALID
        else if (mReadType == READ_TYPE_ID_WITH_IC)
            mReadType = READ_TYPE_ID_CARD

        // Example: ID then IC started gives ID_WITH_IC; stopRead leaves ID_CARD and skips
        // teardown, and only the following stopReadIDCard reaches INVALID and tears down.
        if (mReadType == READ_TYPE_INVALID)
            readyUnInit()
    }

    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        this.mReadIDCardCallback = readIDCardCallback
        if (mReadType == READ_TYPE_IC)
            mReadType = READ_TYPE_ID_WITH_IC
        else if (mReadType != READ_TYPE_ID_WITH_IC)
            mReadType = READ_TYPE_ID_CARD

        readyInit()
    }

    override fun stopReadIDCard() {
        if (mReadType == READ_TYPE_ID_CARD)
            mReadType = READ_TYPE_INVALID
        else if (mReadType == READ_TYPE_ID_WITH_IC)
            mReadType = READ_TYPE_IC

        this.mReadIDCardCallback = null

        if (mReadType == READ_TYPE_INVALID)
            readyUnInit()
    }

    /**
     * 为初始化准备
     */
    private fun readyInit() {
        // With the EID module type no USB listener is registered, so insertUsb and removeUsb are
        // not reached through this path.
        if (idCardModuleType != IDCardModuleType.MODULE_TYPE_EID) {
            ESUsbManager.instance().addListener(mUsbListener)
        }

        initEid()
    }

    /**
     * 为反初始化进行预处理
     */
    private fun readyUnInit() {
        // Teardown reverses readyInit: the EID side shuts down before the USB listener is removed.
        unInitEid()

        if (idCardModuleType != IDCardModuleType.MODULE_TYPE_EID) {
            ESUsbManager.instance().removeListener(mUsbListener)
        }
    }

    abstract fun initEid()

    abstract fun unInitEid()

    /**
     * usb插入监听
     */
    private val mUsbListener: IESUsbListener by lazy {
        // Built once lazily, so removeListener gets the same object that addListener registered.
        object : IESUsbListener {
            override fun insertUsb(device: UsbDevice) {
                this@BaseIDICManager.insertUsb(device)
            }

            override fun removeUsb(device: UsbDevice) {
                this@BaseIDICManager.removeUsb(device)
            }
        }
    }

    /**
     * The default hooks do nothing; subclasses override them to react to device plug events.
     */
    open fun insertUsb(deviceAdd: UsbDevice) {}

    open fun removeUsb(deviceRemove: UsbDevice) {}
}
