/*
 * Drives a USB-attached SAM card module through Android's USB host API. initDevice stores a
 * listener and calls findDevice, which picks the device matching both id constants; getUsbDevice
 * then either asks for permission or goes on to getChannle, which opens the device, claims an
 * interface and records its bulk in and out endpoints. Results of that chain reach the stored
 * InitListener as StatusCode values. The shared connection and endpoint fields are then used by
 * the write, read and APDU methods, whose transfers yield -1 while the connection is still null.
 * One shared instance is exposed through init.
 */
package com.vallerex.local.sam.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import cardreader.protocol.frame.CardFrameCodec
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream

class SamUsbDevice {
    private var usbDevice: UsbDevice? = null
    private var usbManager: UsbManager? = null

    /**
     * The connection, endpoints and interface are marked volatile so a thread calling the transfer
     * methods sees the values that getChannle last wrote.
     */
    @Volatile
    private var usbDeviceConnection: UsbDeviceConnection? = null

    @Volatile
    private var outEndpoint: UsbEndpoint? = null

    @Volatile
    private var inEndpoint: UsbEndpoint? = null

    @Volatile
    private var usbInterface: UsbInterface? = null

    private var initListener: InitListener? = null

    /**
     * getUsbDevice builds its permission PendingIntent from this action, so the grant result comes
     * back as a broadcast carrying it.
     */
    private val usbPermissionAction: String = "com.android.example.USB_PERMISSION"

    companion object {
        /**
         * Milliseconds; the default timeout for readSAM and the bulk-transfer timeout used by
         * write.
         */
        private const val READ_TIME_OUT = 1000

        /**
         * findDevice accepts a device only when its vendor id equals SAM_USB_VID and its product
         * id equals SAM_USB_PID.
         */
        private const val SAM_USB_VID = 1024
        private const val SAM_USB_PID = 50010

        /**
         * SYNCHRONIZED lazy init means threads racing on first access still get one shared
         * instance.
         */
        val init: SamUsbDevice by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SamUsbDevice()
        }
    }

    /**
     * When permission is missing, this only requests it and returns; the answer arrives later by
     * broadcast, and no channel is opened on that branch. The channel is opened here only on the
     * else branch.
     */
    fun getUsbDevice(context: Context) {
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            // From Android 12 (API 31) a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is passed there; older versions get flags 0.
            val permissionIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction), PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction), 0)
            }

            usbManager?.requestPermission(usbDevice, permissionIntent)
        } else {
            getChannle(context)
        }
    }

    /**
     * 关闭接口
     */
    fun close() {
        // The interface is released before the connection is closed; any exception is printed and
        // swallowed. The fields keep their references afterwards.
        try {
            val usbInterface = usbInterface
            if (usbInterface != null) {
                usbDeviceConnection?.releaseInterface(usbInterface)
            }
            usbDeviceConnection?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reports USB_NOSERVICE_CODE, USB_NODEVICE_CODE or USB_NOREADCARD_CODE when the search fails,
     * and USB_SYSYTEMREEOE_CODE on any exception. On a match it stores the device and hands off to
     * getUsbDevice.
     */
    fun findDevice(context: Context) {
        try {
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices: Map<String, UsbDevice>? = usbManager?.deviceList
            if (devices == null) {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            LogUtils.e("readcard", "SAM_USB_VID=" + SAM_USB_VID + ",SAM_USB_PID=" + SAM_USB_PID)
            for (device in devices.values) {
                LogUtils.e("readcard", "vendorId=" + device.vendorId + ",productId=" + device.productId)
                // Only the first matching device is used; the return stops the scan, so the
                // no-reader code below is skipped.
                if (device.vendorId == SAM_USB_VID && device.productId == SAM_USB_PID) {
                    usbDevice = device
                    getUsbDevice(context)
                    return
                }
            }
            initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * A device passed in replaces the stored one; otherwise the device from findDevice is used.
     */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            LogUtils.i("readcard", "getChannle----------->")
            if (usbdevice != null) {
                usbDevice = usbdevice
            }
            if (usbDevice == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            val startTime = SystemClock.elapsedRealtime()
            val interfaceCount = usbDevice!!.interfaceCount
            LogUtils.e("readcard", "interfaceCount=" + interfaceCount)
            // Interfaces are tried in index order, and the method returns at the first one that
            // yields both endpoints. An interface that fails reports its code and the loop moves
            // on, so the listener can receive several failure codes before a success or the end.
            if (interfaceCount > 0) for (interfaceIndex in 0 until interfaceCount) {
                usbInterface = usbDevice!!.getInterface(interfaceIndex)

                LogUtils.e("readcard", "interfaceClass=" + usbInterface?.interfaceClass)

                if (usbInterface == null) {
                    initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "getChannle----------->mUsbInterface == null")
                    return
                }
                val usbInterface = usbInterface ?: continue
                // The device is opened again for each interface tried.
                usbDeviceConnection = usbManager?.openDevice(usbDevice)

                LogUtils.i("readcard", "openUSBDevice耗时:" + (SystemClock.elapsedRealtime() - startTime) + "ms")

                // Without a connection this interface is skipped and the next one is tried
                val connection = usbDeviceConnection ?: continue
                connection.setInterface(usbInterface)
                // force = true lets Android detach a kernel driver that holds the interface, so
                // the claim can still succeed.
                if (connection.claimInterface(usbInterface, true)) {
                    LogUtils.e("readcard", "endpointCount=" + usbInterface.endpointCount)
                    // Endpoints are sorted by direction alone. When several share a direction, the
                    // last one wins.
                    for (endPointIndex in 0 until usbInterface.endpointCount) {
                        val usbEndpoint = usbInterface.getEndpoint(endPointIndex)
                        val endpointDirection = usbEndpoint.direction
                        val endpointType = usbEndpoint.type

                        if (endpointDirection == UsbConstants.USB_DIR_IN) {
                            LogUtils.e("readcard", "endpointDirection=USB_DIR_IN")
                            inEndpoint = usbEndpoint
                        } else if (endpointDirection == UsbConstants.USB_DIR_OUT){
                            LogUtils.e("readcard", "endpointDirection=USB_DIR_OUT")
                            outEndpoint = usbEndpoint
                        }
                    }
                    // On success the device id is stored through Constant, OPEN_USB is set, and
                    // ININ_OK is reported.
                    if (inEndpoint != null && outEndpoint != null) {
                        LogUtils.i("readcard", "设备初始化成功")
                        val snh = DevicesUtils.getDeviceId(context)
                        Constant.setSNH(snh)
                        Constant.setOPEN_USB(true)
                        initListener?.onResponse(StatusCode.ININ_OK.code)
                        return
                    }
                    initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                    LogUtils.e("readcard", "usb通道打开失败")
                    connection.releaseInterface(usbInterface)
                    connection.close()
                } else {
                    connection.close()
                    initListener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                    LogUtils.e("readcard", "没有找到 USB 设备接口")
                }
            } else {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->interfaceCount <= 0")
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }

    /**
     * Collects one APDU response that may span several frames. Each bulk read waits outTime / 3
     * ms, and empty reads are retried until outTime ms have passed since the start. Every frame
     * must pass CardFrameCodec.isValidFrame and carry 0x90 at index 9; otherwise null is returned.
     * Chunks are appended until the total length is reached or the time is up.
     */
    fun readApduResponse(outTime: Int, checkStatus: Boolean): ByteArray? {
        try {
            var reationData = ByteArray(3000)
            val result = ByteArrayOutputStream()
            val startTime = SystemClock.elapsedRealtime()
            while (true) {
                val readL = usbDeviceConnection?.bulkTransfer(inEndpoint, reationData, reationData.size, outTime / 3) ?: -1
                if (readL <= 0 && SystemClock.elapsedRealtime() - startTime < outTime) {
                    continue
                }
                if (readL <= 0) {
                    LogUtils.i("readcard", "usb读取APDU数据失败, readlength: $readL")
                    return null
                }
                val frame = reationData.copyOfRange(0, readL)
                LogUtils.w("readcard", "1--->读取APDU数据 " + BytesUtils.bytesToHexString(frame))

                if (!CardFrameCodec.isValidFrame(frame)) {
                    return null
                }
                if (frame[9] != 0x90.toByte()) {
                    LogUtils.i("readcard", "usb读取APDU数据错误状态码：" + BytesUtils.bytesToHexString(frame.copyOfRange(7, 10)))
                    return null
                }
                // Frame bytes 5 and 6 give a length, and the body runs from index 10 up to that
                // length + 6. For example, bytes 0x00 0x0C give an end of 18, so the body is
                // frame[10..17].
                val body = frame.copyOfRange(10, (frame[5].toInt() shl 8 and 0xFFFF) + (frame[6].toInt() and 0xFF) + 6)

                // body[0] is the whole response length and body[1] the length of this chunk. For
                // example, [05,03,a,b,c] adds 3 bytes and keeps reading, and a following
                // [05,02,d,e] brings the total to 5 and stops.
                val allLen = body[0].toInt() and 0xFF
                val dataLen = body[1].toInt() and 0xFF
                LogUtils.e("readcard", "2--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ")

                val apduData = body.copyOfRange(2, dataLen + 2)
                LogUtils.w("readcard", "3--->读取APDU数据 " + BytesUtils.bytesToHexString(apduData))
                result.write(apduData)
                if (result.size() >= allLen || SystemClock.elapsedRealtime() - startTime >= outTime) {
                    break
                }
            }
            // With checkStatus, a trailing 0x90 0x00 is stripped. For example, [12,90,00] returns
            // [12]. Any other ending is returned whole, status bytes included.
            if (checkStatus && result.size() >= 2) {
                val bytes = result.toByteArray()
                if (bytes[bytes.size - 2] == 0x90.toByte() && bytes[bytes.size - 1] == 0x00.toByte()) {
                    return bytes.copyOfRange(0, bytes.size - 2)
                }
            }
            return result.toByteArray()
        } catch (e: Exception) {
            LogUtils.i("readcard", "usb读取APDU数据异常" + e.message)
            return null
        }
    }

    fun writeApdu(bytes: ByteArray): ByteArray? {
        // Prefixes 0x52 0x00 to the APDU and frames it with CardFrameCodec.buildAltFrame. The
        // built frame, not a response, is returned, and null only when the transfer returns -1.
        val payload = byteArrayOf(0x52, 0x00) + bytes
        val opFrame = CardFrameCodec.buildAltFrame(payload)
        LogUtils.w("readcard", "usb写入APDU数据 " + BytesUtils.bytesToHexString(opFrame))
        val writeL = usbDeviceConnection?.bulkTransfer(outEndpoint, opFrame, opFrame.size, 400) ?: -1
        if (writeL == -1) {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            return null
        }
        return opFrame
    }

    /**
     * 初始化 SDK
     */
    fun initDevice(context: Context, initListener: InitListener?) {
        context.applicationContext
        // The listener is stored first so that every status from findDevice reaches it.
        this.initListener = initListener
        // Registration happens before the search, so it is already in place when findDevice
        // requests permission.
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    /**
     *
     * 获取SAM返回的数据(直接返回帧)
     *
     * @param readSize 读取长度
     * @param timeOut 超时时间
     * @param startTime 开始时间
     * @return 获取SAM返回的数据
     */
    fun readSAM(readSize: Int, timeOut: Int = READ_TIME_OUT, startTime: Long = SystemClock.elapsedRealtime()): ByteArray {
        // startTime defaults to the call time. Retries run only while less than timeOut has
        // elapsed, but each transfer can itself block up to timeOut, so a first read that times
        // out after 1000 ms ends the loop at once.
        try {
            val readBuff = ByteArray(readSize)
            LogUtils.e("readcard", "-------------start readSAM ----- buffer size: $readSize")
            var readL: Int = usbDeviceConnection?.bulkTransfer(inEndpoint, readBuff, readSize, timeOut) ?: -1
            LogUtils.e("readcard", "-------------end readSAM ----- readL: $readL")
            while (readL <= 0) {
                if (SystemClock.elapsedRealtime() - startTime < timeOut) {
                    LogUtils.e("readcard", "-------------start readSAM ----- buffer size: $readSize")
                    readL = usbDeviceConnection?.bulkTransfer(inEndpoint, readBuff, readSize, timeOut) ?: -1
                    LogUtils.e("readcard", "-------------end readSAM ----- readL: $readL")
                } else {
                    break
                }
            }
            // A read under 7 bytes or an invalid frame returns a zero-filled array of readSize
            // bytes, not null.
            if (readL < 7 || !CardFrameCodec.isValidFrame(readBuff)) {
                LogUtils.e("readcard", "未读取到符合SAM数据格式 readL: $readL")
                if (readL > 0) {
                    LogUtils.e("readcard", "readSAM DATA : ${BytesUtils.bytesToHexString(readBuff.copyOfRange(0, readL))}")
                }
                return ByteArray(readSize)
            }
            // The frame length is 7 plus the big-endian value in bytes 5 and 6. For example, 0x01
            // 0x02 gives 258, so 265 bytes are returned. If readSize is smaller than that,
            // copyOfRange throws and the catch returns zeros.
            val dataLength = (readBuff[5].toInt() and 0xFF shl 8 and 0xFFFF) + (readBuff[6].toInt() and 0xFF)
            val readBytes = readBuff.copyOfRange(0, 7 + dataLength)
            LogUtils.e("readcard", "readSAM DATA : ${BytesUtils.bytesToHexString(readBytes)}")
            return readBytes
        } catch (e: Exception) {
            LogUtils.e("readcard", "readSAM DATA error : ${e.message}")
            return ByteArray(readSize)
        }
    }

    /**
     * Performs one transfer with no retry or frame check. It returns exactly the bytes read, or
     * readLength zeros when nothing arrived or an exception occurred.
     */
    fun readUSBData(readLength: Int, timeOut: Int = 500): ByteArray {
        var usbReadData = ByteArray(readLength)
        try {
            val buffer = ByteArray(readLength)
            val readL: Int = usbDeviceConnection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeOut) ?: -1
            if (readL > 0) {
                usbReadData = buffer.copyOfRange(0, readL)
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "readUSBData error: ${e.message}")
        }
        return usbReadData
    }

    /**
     * Synchronized so that the write and the response read for one APDU do not interleave with
     * another call of this method on the same instance. The status word is kept because
     * checkStatus is false.
     */
    @Synchronized
    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int = 1000): ByteArray? {
        writeApdu(apdu)?: return null
        return readApduResponse(outTime, false)
    }

    /**
     *
     * 发送并获取SAM的数据
     *
     * @param bytes 发送的数据
     * @param readSize 获取数据长度
     * @param timeOut 超时时间
     * @param gatTime 发送后等待的时间
     * @return 获取SAM返回的数据
     */
    fun sendAndReadSAM(bytes: ByteArray, readSize: Int, timeOut: Int, gatTime: Long = 0): ByteArray {
        // A failed write yields an empty array, unlike readSAM's zero-filled one.
        if (write(bytes, 0, bytes.size) < 0) {
            return ByteArray(0)
        }
        if (gatTime > 0) {
            Thread.sleep(gatTime)
        }
        // The read buffer is at least 0x40 bytes, so readSize 10 reads into 64.
        return readSAM(maxOf(readSize, 0x40), timeOut)
    }

    fun write(data: ByteArray): Int {
        return write(data, 0, data.size)
    }

    /**
     * Sends the first writeLen bytes of data.
     */
    fun write(data: ByteArray, writeLen: Int): Int {
        return write(data.copyOfRange(0, writeLen))
    }

    fun write(data: ByteArray, offset: Int, writeLen: Int): Int {
        var wData = data
        // With offset above zero, the bytes from offset up to index writeLen are sent. With offset
        // 0 the whole array goes out and writeLen is not used.
        if (offset > 0) {
            wData = wData.copyOfRange(offset, writeLen)
        }
        // Without an out endpoint nothing is sent and -1 is returned; otherwise the bulk
        // transfer's count is returned as is.
        if (outEndpoint != null) {
            val count: Int = usbDeviceConnection?.bulkTransfer(outEndpoint, wData, wData.size, READ_TIME_OUT) ?: -1
            if (count == -1) {
                LogUtils.i("readcard", "USB write error: $count   data: ${BytesUtils.bytesToHexString(wData)}")
            } else {
                LogUtils.i("readcard", "USB write count: $count   data: ${BytesUtils.bytesToHexString(wData)}")
            }
            return count
        }
        return -1
    }

}
