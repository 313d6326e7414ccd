/*
 * Reads a scan head over USB CDC ACM serial. It finds the device matching HIDSerialPortHelper's
 * USB ID, opens its first port at 9600 8N1, and starts an ESSerialInputOutputManager whose
 * listener receives incoming chunks. A chunk matching the heartbeat reply only updates
 * responseHeartbeatTime. Other chunks are joined until one ends with \r\n, as in
 * HIDSerialPortHelper. An exception while opening, or a read error, posts errorRunnable after 1000
 * ms; it tears the port down and posts openRunnable another 1000 ms later, so each such failure
 * leads to a fresh open attempt.
 */
package com.zenretra.facesdk.other.hid.postserialport

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.helper.GT2290UsbBugFixed
import com.zenretra.facesdk.other.hid.HIDModuleType
import com.zenretra.facesdk.other.hid.getHidModuleType
import com.zenretra.facesdk.other.hid.IHID
import com.zenretra.facesdk.other.hid.IHIDResultListener
import com.zenretra.facesdk.other.hid.postserialport.usbserial.ESCdcAcmSerialDriver
import com.zenretra.facesdk.other.hid.postserialport.usbserial.ESSerialInputOutputManager
import com.zenretra.facesdk.utils.log.sysPrint

import java.io.IOException

/**
 * GT 扫码头（USB 串口）
 * 扫码头数据可能是分次返回来的，以 \r\n 作为一条数据的结束
 *
 * @param mListener 数据结果监听
 */
class HIDSerialPortHelperGT(private val mListener: IHIDResultListener?) : IHID {
    companion object {

        /**
         * Incoming chunks are compared with this text whole, as a prefix and as a suffix.
         */
        private const val HEARTBEAT_RESPONSE_DATA = "$010370-4C10"
        private const val HEARTBEAT_SEND_DATA = "$01036F-D9DF"

        private const val HEARTBEAT_INTERVAL = 5 * 1000

        /**
         * 打开串口失败
         */
        const val CODE_ERROR_1 = 100

        /**
         * 读取数据出错
         */
        const val CODE_ERROR_2 = 101

        /**
         * 未获取到指定串口
         */
        const val CODE_ERROR_3 = 102
    }

    private var usbSerialPort: UsbSerialPort? = null
    private var connection: UsbDeviceConnection? = null
    private var usbIoManager: ESSerialInputOutputManager? = null

    private var isRelease = false

    /**
     * Holds SystemClock.elapsedRealtime() in milliseconds, set when a port opens and whenever a
     * heartbeat reply arrives.
     */
    private var responseHeartbeatTime = 0L

    /**
     * Removing openRunnable before posting it keeps at most one open attempt queued under this
     * helper as token, even if errors repeat.
     */
    private val errorRunnable = Runnable {
        unInit()
        defaultRemoveCallback(this, openRunnable)
        defaultPostDelayed(this, 1000, openRunnable)
    }

    private val openRunnable = Runnable {
        openSerialPort()
    }

    /**
     * Sends the heartbeat request as default-charset bytes; writeData does nothing when no port is
     * open.
     */
    private val sendHeartbeatRunnable = Runnable {
        val bytes = HEARTBEAT_SEND_DATA.toByteArray()
        writeData(bytes)
        sendHeartbeat()
    }

    init {
        openSerialPort()
    }

    private fun openSerialPort() {
        val manager = globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager

        // Find all attached devices.
        val drivers = manager.deviceList.values

        var targetDevice: UsbDevice? = null

        // 找到扫码头设备
        for (device in drivers) {
            if (HIDSerialPortHelper.isHIDSerialPortModule(device)) {
                targetDevice = device //vendorId 0x0525 productId 0xA4A7
            }
        }

        // This path and the two returns below only log; no retry is scheduled, so nothing reopens
        // until openSerialPort is called again.
        if (targetDevice == null) {

            //只有GT2290 做这个修复操作
            if (getHidModuleType() == HIDModuleType.MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT) {
                //拿不到默认的地址，说明可能系统存在BUG
                GT2290UsbBugFixed.check()
            }

            mListener?.onLog(1, "connection failed: device not found(1)")
            return
        }

        val ms = ESCdcAcmSerialDriver(targetDevice)
        val mPorts = ms.ports

        // 至少需要一个端口
        if (mPorts.size < 1) {
            mListener?.onLog(1, "connection failed: not enough ports at device")
            return
        }

        // 1.Open a connection to the first available driver.
        connection = manager.openDevice(ms.device)
        if (connection == null) {
            mListener?.onLog(1, "openDevice failed")
            return
        }

        try {
            mListener?.onLog(1, "open -- ${mPorts.size}")

            // 2.Open serial
            usbSerialPort = mPorts[0]
            // An exception from open or setParameters lands in the catch below, which schedules
            // the reconnect.
            usbSerialPort!!.open(connection)
            usbSerialPort!!.setParameters(
                9600,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE
            )

            // Kept across onNewData calls for this port only; each reopen creates a fresh, empty
            // buffer.
            val qrCodeValue = StringBuilder()

            // 3.Start receiving data using multithreaded mode.
            usbIoManager =
                ESSerialInputOutputManager(usbSerialPort, object :
                    ESSerialInputOutputManager.Listener {
                    override fun onRunError(e: Exception?) {
                        mListener?.onLog(101, "openSerialPort onRunError")
                        sysPrint("HIDSerialPortHelperGT usb Scanning：onRunError ${Log.getStackTraceString(e)}")
                        e?.printStackTrace()
                        // Here this is the listener object, so the remove and post use it as the
                        // token, not the helper.
                        defaultRemoveCallback(this, errorRunnable)
                        defaultPostDelayed(this, 1000, errorRunnable)
                    }

                    override fun onNewData(data: ByteArray?) {
                        if (data == null) {
                            return
                        }

                        val receiveData = String(data)

                        mListener?.onLog(1, "onNewData -- ${data.size}")

                        //判断是否是 心跳数据
                        if (receiveData == HEARTBEAT_RESPONSE_DATA
                            || receiveData.startsWith(HEARTBEAT_RESPONSE_DATA)
                            || receiveData.endsWith(HEARTBEAT_RESPONSE_DATA)
                        ) {
                            //心跳
                            responseHeartbeatTime = SystemClock.elapsedRealtime()
                            mListener?.onLog(
                                1,
                                "心跳 -- $receiveData $responseHeartbeatTime"
                            )
                            return
                        }

                        // Same joining as HIDSerialPortHelper: "AB" then "C\r\n" yield "ABC".
                        if (receiveData.endsWith(HIDSerialPortHelper.END_SUFFIX)) {
                            //字符拼接完成
                            qrCodeValue.append(receiveData.removeSuffix(HIDSerialPortHelper.END_SUFFIX))

                            val qrCode = qrCodeValue.toString()
                            qrCodeValue.clear()
                            mListener?.onCompleteData(qrCode)
                        } else {
                            qrCodeValue.append(receiveData)
                        }
                    }
                })
            // Blocking reads time out after 500 ms.
            usbIoManager!!.setReadTimeout(500)
            usbIoManager!!.start()

            // Stamped at open, before any heartbeat reply has arrived.
            responseHeartbeatTime = SystemClock.elapsedRealtime()
            sendHeartbeat()
        } catch (e: Exception) {
            mListener?.onLog(100, "openSerialPort Exception ")
            sysPrint("HIDSerialPortHelperGT usb Scan：Exception ${Log.getStackTraceString(e)}")
            e.printStackTrace()
            defaultRemoveCallback(this, errorRunnable)
            defaultPostDelayed(this, 1000, errorRunnable)
        }
    }

    /**
     * Tears down the port, then calls defaultRemoveCallback with the helper as token for each of
     * the three runnables.
     */
    override fun release() {
        unInit()
        defaultRemoveCallback(this, errorRunnable)
        defaultRemoveCallback(this, openRunnable)
        defaultRemoveCallback(this, sendHeartbeatRunnable)
        isRelease = false
    }

    private fun unInit() {
        if (usbIoManager != null) {
            // The listener is detached before stopping, so callbacks during shutdown do not reach
            // this helper or schedule a reconnect.
            usbIoManager!!.setListener(null)
            usbIoManager!!.stop()
        }
        usbIoManager = null

        try {
            // Only an IOException from close is swallowed, so teardown still clears the port and
            // closes the connection.
            usbSerialPort?.close()
        } catch (_: IOException) {
            // Ignore.
        }

        usbSerialPort = null
        connection?.close()
        connection = null

        //删除心跳的runnable
        defaultRemoveCallback(this, sendHeartbeatRunnable)
    }

    /**
     * Uses a 1000 ms write timeout; a failure is printed rather than rethrown, so callers cannot
     * tell that the write failed.
     */
    fun writeData(data: ByteArray) {
        try {
            usbSerialPort?.write(data, 1000)
        } catch (e: java.lang.Exception) {
            sysPrint("HIDSerialPortHelperGT usb Writing data exception")
            e.printStackTrace()
        }
    }

    private fun sendHeartbeat() {
    }
}
