/*
 * Connects a USB barcode scanner through the Scan library and hands decoded text to an
 * IHIDResultListener. The constructor starts a private HandlerThread and builds a Handler on it
 * before creating Scan with that handler, then registers a data callback and a state callback and
 * initialises the scanner. Decoded bytes are turned into a String and posted as a mode 2 message,
 * so listener delivery and line-ending trimming run on the HandlerThread. State callbacks call the
 * listener directly on the thread that invokes them, and release shuts down the scanner before
 * stopping the thread.
 */
package com.zenretra.facesdk.other.hid.postwo

import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.other.hid.IHID
import com.zenretra.facesdk.other.hid.IHIDResultListener
import com.zenretra.facesdk.utils.log.LoggerImpl
import com.tool.Scan

/**
 * @Description：扫码枪工具
 */
class HIDPosTwoHelper(private val mListener: IHIDResultListener?) : IHID {

    companion object {
        const val vid = 44953
        const val pid = 32772

        /**
         * Negative codes keep log entries from the library callbacks apart from the positive
         * message modes (1, 2, 4, 5, 6) that the handler passes to onLog.
         */
        const val CODE_TS_DATA_CALLBACK = -100
        const val CODE_TS_STATE_CALLBACK = -101

        /**
         * A null device gives false; otherwise vendor id, product id and manufacturer name must
         * all match, and a null manufacturer name never equals "Totinfo".
         */
        fun isHIDPosTwoModule(device: UsbDevice?): Boolean {
            if (device == null) return false
            val vendor = device.vendorId
            val product = device.productId
            val manufacturer = device.manufacturerName
            return vendor == vid && product == pid && manufacturer == "Totinfo"
        }
    }

    private val mHandlerThread = HandlerThread("HIDPosTwoThread")
    private var mHandler: Handler
    private val mScan: Scan
    /**
     * Counts data callbacks for log text only; it is never reset, so it keeps rising for the life
     * of this helper.
     */
    private var uiDecodeCnt = 0

    init {
        // HandlerThread.getLooper returns null until the thread has started, so start must come
        // before the Handler is built.
        mHandlerThread.start()
        mHandler = Handler(mHandlerThread.looper, getHandleCallback())
        mScan = Scan(globalApplication() as Context, mHandler)
        // Both callbacks are registered before ts_scan_init so that events from initialisation are
        // not missed.
        mScan.ts_scan_get_data_fun_register(null, getTsDataCallBack())
        mScan.ts_scan_state_fun_register(null, getTsStateCallBack())

        // Mode 6 reaches the handler, which reports the version under log code 5.
        scanMsg(6, 0, 0, "Ver:V" + mScan.ts_scan_get_version() + " [" + mScan.ts_scan_get_product_type() + "]")
        mScan.ts_scan_init()
    }

    /**
     * Keeps only the first len bytes of data, decodes them with the platform default charset and
     * posts them as mode 2 with the scanner handle in arg1; the returned 0 goes back to the
     * library.
     */
    private fun getTsDataCallBack(): Scan.TsDataCallBack {
        return Scan.TsDataCallBack { handle, code_type, data, len ->
            val buf1 = ByteArray(len)
            System.arraycopy(data, 0, buf1, 0, len)

            scanMsg(2, handle, 0, String(buf1))
            uiDecodeCnt++
            mListener?.onLog(CODE_TS_DATA_CALLBACK, "TsDataCallBack ${uiDecodeCnt} len:${len}, buf:")

            // LoggerImpl receives this line only when the configuration is not in debug mode; the
            // listener gets it in either case.
            if (!FaceSdkApplication.instance().config.isDebug) {
                LoggerImpl.instance.esPrintln("TsDataCallBack ${uiDecodeCnt} len:${len}, buf:")
            }

            0
        }
    }


    private fun getTsStateCallBack(): Scan.TsStateCallBack {
        // A state of 1 is treated as connected and triggers nine device-info queries; any other
        // value is logged as a disconnect.
        return Scan.TsStateCallBack { handle, arg1, arg2 ->
            mListener?.onLog(CODE_TS_STATE_CALLBACK, "TsStateCallBack " + "Scan state=" + arg2.toInt())
            if (arg2.toInt() == 1) {
                mListener?.onLog(CODE_TS_STATE_CALLBACK, "TsStateCallBack " + "设备连接成功")
                val buf1 = ByteArray(128)
                // Each query fills a 128-byte buffer and returns a length; with a return of 10,
                // the first 10 bytes are copied and logged, while 0 or a negative value logs the
                // text "null".
                var len = mScan.ts_scan_get_product_name(handle, buf1, buf1.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf1, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf2 = ByteArray(128)
                len = mScan.ts_scan_get_product_id(handle, buf2, buf2.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf2, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product id:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf3 = ByteArray(128)
                len = mScan.ts_scan_get_product_date(handle, buf3, buf3.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf3, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf5 = ByteArray(128)
                len = mScan.ts_scan_get_custom_name(handle, buf5, buf5.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf5, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf6 = ByteArray(128)
                len = mScan.ts_scan_get_custom_id(handle, buf6, buf6.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf6, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf7 = ByteArray(128)
                len = mScan.ts_scan_get_custom_date(handle, buf7, buf7.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf7, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf8 = ByteArray(128)
                len = mScan.ts_scan_get_firmware_version(handle, buf8, buf8.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf8, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf9 = ByteArray(128)
                len = mScan.ts_scan_get_hardware_version(handle, buf9, buf9.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf9, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

                val buf10 = ByteArray(128)
                len = mScan.ts_scan_get_complex_sn(handle, buf10, buf10.size)
                if (len > 0) {
                    val buf = ByteArray(len)
                    System.arraycopy(buf10, 0, buf, 0, len)
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + String(buf) + "\r\n")
                } else {
                    mListener?.onLog(CODE_TS_STATE_CALLBACK, "Len:" + len + ", product name:" + null + "\r\n")
                }

            } else {
                mListener?.onLog(CODE_TS_STATE_CALLBACK, "TsStateCallBack " + "设备断开连接")
            }
            0
        }
    }


    /**
     * Routes messages by what; returning true marks each one handled, and modes the when does not
     * list, such as 3, are consumed silently.
     */
    private fun getHandleCallback(): Handler.Callback {
        return Handler.Callback { msg ->
            val sn = msg.arg1
            when (msg.what) {
                1 -> mListener?.onLog(1, "开始扫码")
                2 -> {
                    // The exact text "ID NOEQUAL" is dropped with a LoggerImpl line and never
                    // reaches the listener or parseContent.
                    if (msg.obj == "ID NOEQUAL") {
                        LoggerImpl.instance.esPrintln("Scan code data is invalid：${msg.obj}")
                        return@Callback true
                    }
                    mListener?.onLog(2, "${msg.obj}")
                    parseContent(msg.obj)
                }
                // Mode 4 gets the same filtering and parsing as mode 2; in the code shown, only
                // scanMsg with mode 2 posts scan data.
                4 -> {
                    if (msg.obj == "ID NOEQUAL") {
                        LoggerImpl.instance.esPrintln("Scan code data is invalid：${msg.obj}")
                        return@Callback true
                    }
                    mListener?.onLog(4, "${msg.obj}")
                    parseContent(msg.obj)
                }
                5 -> {
                    mListener?.onLog(5, "scan clear")
                }
                6 -> {
                    // The version string is reported under log code 5, the same code used for scan
                    // clear.
                    mListener?.onLog(5, "version:${msg.obj}")
                }

            }

            true
        }
    }

    /**
     * Anything other than a String is ignored, so onCompleteData is not called for it.
     */
    private fun parseContent(obj: Any?) {
        if (obj != null && obj is String) {
            var content = obj as String
            // Cuts at the last newline and then at the last carriage return: "ABC\r\n" becomes
            // "ABC\r" and then "ABC". Text after the last newline is lost, so "A\nB" becomes "A".
            // A terminator at index 0 is kept, because only indexes above 0 cut.
            val ind4 = content.lastIndexOf("\n")
            if (ind4 > 0) {
                content = content.substring(0, ind4)
            }

            val ind2 = content.lastIndexOf("\r")
            if (ind2 > 0) {
                content = content.substring(0, ind2)
            }
            mListener?.onCompleteData(content)
        }
    }

    /**
     * Packs the mode into what, the handle into arg1 and the payload into obj, then queues the
     * message on the HandlerThread; callers on any thread never call the listener directly.
     */
    private fun scanMsg(mode: Int, type: Int, status: Int, value: Any?) {
        val msg = Message()
        msg.what = mode
        msg.arg1 = type
        msg.arg2 = status
        msg.obj = value
        mHandler.sendMessage(msg)
    }

    /**
     * 释放资源
     */
    override fun release() {
        // The scanner is deinitialised first so that it stops posting, and then the looper quits;
        // Looper.quit discards messages still queued, and sends after that fail.
        mScan.ts_scan_deinit()
        mHandlerThread.quit()
    }


}
