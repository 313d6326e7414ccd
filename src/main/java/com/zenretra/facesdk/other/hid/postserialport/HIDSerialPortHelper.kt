/*
 * Reads a scan head over a serial port with MySerial at 9600 baud, picking the port path from the
 * HID module type and the board. Raw chunks are buffered in a StringBuilder until a chunk ends
 * with \r\n. That chunk, minus the terminator, completes the code, which is sent to the listener
 * before the buffer is cleared. The companion's USB ID test and terminator are also used by
 * HIDSerialPortHelperGT. Construction opens the port once; release closes it and clears the field.
 */
package com.zenretra.facesdk.other.hid.postserialport

import android.hardware.usb.UsbDevice

import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.other.hid.HIDModuleType
import com.zenretra.facesdk.other.hid.getHidModuleType
import com.zenretra.facesdk.other.hid.IHID
import com.zenretra.facesdk.other.hid.IHIDResultListener
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logInfo

import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial

/**
 * 扫码头，串口
 *
 * @param mListener 数据结果监听
 */
class HIDSerialPortHelper(private val mListener: IHIDResultListener?) : IHID {

    companion object {
        /**
         * hid 扫码串口
         * 扫码头的返回的数据，带有\r\n
         */
        fun isHIDSerialPortModule(device: UsbDevice?): Boolean {
            if (device == null) {
                return false
            }

            val vendorId = device.vendorId
            val productId = device.productId

            // Only vendor and product ID are compared here, unlike the POS checks, which also
            // require a manufacturer name.
            return vendorId == 0x0525 && productId == 0xA4A7
        }

        /**
         * 扫码头返回数据的分隔符
         */
        const val END_SUFFIX = "\r\n"
    }

    private var mMySerial: MySerial? = null

    init {
        openSerialPort()
    }

    private fun openSerialPort() {
        // A non-null mMySerial stops a second build; release sets it back to null.
        if (mMySerial != null) {
            logInfo("串口已经初始化过了 ----------- ")
            return
        }

        val builder = MySerial.Builder()

        //不同的项目，选中对应的串口
        if (getHidModuleType() == HIDModuleType.MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT_TTL) {
            builder.setSerialPath(
                if (ESFaceUtils.isRK3566C()) {
                    ESSerialPort.tTlPort
                } else {
                    ESSerialPort.tTlPortTwo
                }
            )
        } else {
            // Every other module type uses this fixed device node.
            builder.setSerialPath("/dev/ttyACM0")
        }
        builder.setBaudRate(9600)

        // Captured by the callback and kept across calls, so partial chunks accumulate until the
        // terminator arrives.
        val qrCodeValue = StringBuilder()

        builder.setCallback(object : ISerialDataCallback {

            override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                if (data == null) {
                    return
                }

                //QR code reading content:xxxx\r\n

                val receiveData = String(data, offset, len)

                // Chunks "ABC" then "123\r\n" yield "ABC123". Only a chunk that itself ends with
                // both characters completes a code, so "\r" and "\n" arriving in separate chunks
                // do not.
                if (receiveData.endsWith(END_SUFFIX)) {
                    //字符拼接完成
                    qrCodeValue.append(receiveData.removeSuffix(END_SUFFIX))

                    val qrCode = qrCodeValue.toString()
                    qrCodeValue.clear()
                    mListener?.onCompleteData(qrCode)

                    logInfo("数据 ---- " + data.size + " " + qrCode)
                } else {
                    //字符未拼接完成
                    logInfo("数据 1 --- $receiveData")
                    qrCodeValue.append(receiveData)
                }
            }
        })

        mMySerial = builder.build()
        // A failed open is only reported through onLog with code 1; mMySerial stays set, so the
        // guard above skips any reopen until release.
        if (!mMySerial!!.openPort()) {
            mListener?.onLog(1, "串口打开失败")
        }
    }

    override fun release() {
        mMySerial?.closePort()
        mMySerial = null
    }
}
