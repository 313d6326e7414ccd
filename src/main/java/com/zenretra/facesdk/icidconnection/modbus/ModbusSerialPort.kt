/*
 * Adapts a serial device to the Modbus library's SerialPortWrapper so an RTU master can use it,
 * with fixed 8 data bits, 1 stop bit, no parity and no flow control, plus the caller's path and
 * baud rate. The port opens lazily: open(), getInputStream() and getOutputStream() all go through
 * the synchronized openPort(), which builds a MySerial only while none is held. close() drops it
 * and clears isOpenPort so that a later call can open it again.
 */
package com.zenretra.facesdk.icidconnection.modbus

import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import com.zgkxzx.modbus4And.serial.SerialPortWrapper
import java.io.InputStream
import java.io.OutputStream
import org.evlanex.serial.MySerial

class ModbusSerialPort(
    private val serialPath: String,
    private val serialBaudRate: Int
) : SerialPortWrapper {

    private var mMySerial: MySerial? = null

    override fun getDataBits(): Int {
        return 8
    }

    override fun getStopBits(): Int {
        return 1
    }

    override fun getParity(): Int {
        return 0
    }

    override fun getFlowControlIn(): Int {
        return 0
    }

    override fun getFlowControlOut(): Int {
        return 0
    }

    override fun getBaudRate(): Int {
        return serialBaudRate
    }

    override fun close() {
        mMySerial?.closePort()
        mMySerial = null
        isOpenPort = false
    }

    override fun open() {
        openPort()
    }

    /** 是否已经在打开串口 或者 已经打开串口 */
    private var isOpenPort = false

    @Synchronized
    private fun openPort() {
        if (isOpenPort) { return }
        isOpenPort = true

        try {
            if (mMySerial != null) {
                logInfo("串口已经初始化过了 ----------- ")
                return
            }

            val mSerialBuilder = MySerial.Builder()
            mSerialBuilder.setSerialPath(serialPath)
            // baudRate resolves to getBaudRate(), which is the constructor value.
            mSerialBuilder.setBaudRate(baudRate)
            mSerialBuilder.setOnlyOpen(true)

            val serial = mSerialBuilder.build()
            serial!!.openPort()
            mMySerial = serial
        } catch (e: Exception) {
            e.printStackTrace()
            sysPrint(e)
        }

        // Failures are only logged, so this puts the flag back to false and the next stream
        // request tries again; until then the stream getters return null.
        isOpenPort = mMySerial != null
    }

    override fun getInputStream(): InputStream? {
        if (mMySerial == null) {
            openPort()
        }
        return mMySerial?.getInputStream()
    }

    override fun getOutputStream(): OutputStream? {
        if (mMySerial == null) {
            openPort()
        }
        return mMySerial?.getOutStream()
    }
}
