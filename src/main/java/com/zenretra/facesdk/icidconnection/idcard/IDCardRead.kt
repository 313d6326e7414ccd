/*
 * Runs an OTG ID card reader and sends each card it reads to an IReadIDCardCallback.
 * startReadIDCard stores the callback, posts a delayed init to the main thread (copying the reader
 * files first if they are missing) and registers a USB listener that re-initialises the reader
 * when it is plugged in and tears it down when it is removed. Once init returns 1, readIdCard
 * starts one background thread that loops through authenticate, read and photo unpack, and
 * handleCommonIdCard turns each card into an IDCardInfo. The volatile flags and the posted
 * runnables are shared across threads, and stopReadIDCard clears or cancels them all.
 */
package com.zenretra.facesdk.icidconnection.idcard

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import com.huashi.otg.sdk.HSIDCardInfo
import com.obrovio.udiskfileselector.usb.USBBroadCastReceiver
import com.obrovio.udiskfileselector.usb.UsbHelper
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.other.usb.isIDCardReader
import com.zenretra.facesdk.other.usb.reopenUsb
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 华视 OTG 身份证阅读器读卡
 */

class IDCardRead : IIDCardRead {
    /**
     * Set by initUsbHelper, so it stays null until startReadIDCard has run.
     */
    private var mUsbHelper: UsbHelper? = null
    @Volatile
    private var mLastReadIdCardTime: Long = 0L
    /**
     * Expects dates such as "2030.01.15", which parse to local midnight of that day.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    }
    @Volatile
    private var isReadIDCard = false
    /**
     * lateinit, so startReadIDCard must assign it before any init result is reported, or
     * initIDCardLogcat throws.
     */
    private lateinit var mResultIDCardCallback: IReadIDCardCallback
    private val idCardPhotoHelper by lazy { ESIDCardPhotoHelper() }
    private var mFixedHsOtgApi: FixedHsOtgApi? = null
    private var mReadIDCardThread: Thread? = null
    /**
     * While true, initHSOtg returns at once. It becomes true on reader removal or on an init
     * failure with no USB camera, and only a reader insert sets it back to false.
     */
    private var mIsRemoveIDCardReader: Boolean = false
    /**
     * Holds the time of the last scheduled init and is used to throttle repeated re-inits.
     */
    private var mLastInitTime: Long = 0L
    /**
     * Base delay in milliseconds before the first init. setDelayInit only takes effect if it is
     * called before startReadIDCard.
     */
    private var delayInit: Int = 5000
    fun setDelayInit(delay: Int) {
        delayInit = delay
    }

    companion object {
        private val AUTHORIZATION_DIRECTORY =
            Environment.getExternalStorageDirectory().absolutePath + "/wltlib"
        val ID_IMAGE_PATH = "$AUTHORIZATION_DIRECTORY/zp.bmp"
    }

    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        // The callback is stored before any init work, because both the insert path and the
        // delayed init report through it.
        mResultIDCardCallback = readIDCardCallback
        val context = globalApplication()
        initHSOtg(context)
        initUsbHelper(context)
    }

    override fun stopReadIDCard() {
        try {
            // The flag is cleared before the interrupt so the loop also stops when it is between
            // sleeps. The pending copy and init runnables are then cancelled so that no init runs
            // after stop.
            isReadIDCard = false
            mReadIDCardThread?.interrupt()
            defaultRemoveCallback(this, mCopyIDCardReadFileRunnable)
            defaultRemoveCallback(this, mInitIDCardRunnable)
            mFixedHsOtgApi?.unInit()
            mUsbHelper?.unRegisterReceiver()
        } catch (e: Exception) {
            e.printStackTrace()
            sysPrint(e)
        }
    }

    private fun initUsbHelper(context: Context) {
        mUsbHelper = UsbHelper(context)
        mUsbHelper?.registerReceiver(object : USBBroadCastReceiver.UsbListener {
            override fun insertUsb(deviceAdd: UsbDevice?) {
                // Only devices that isIDCardReader accepts trigger init, and any other device is
                // just logged. An init result of 1 starts the loop, which does nothing if a loop
                // is already running.
                if (isIDCardReader(deviceAdd)) {
                    try {
                        mIsRemoveIDCardReader = false
                        val integer = mFixedHsOtgApi?.init()
                        initIDCardLogcat(integer, true)
                        if (integer == 1) {
                            readIdCard()
                        }
                    } catch (e: Exception) {
                        mIsRemoveIDCardReader = false
                        val integer = mFixedHsOtgApi?.init()
                        initIDCardLogcat(integer, true)
                        if (integer == 1) {
                            readIdCard()
                        }
                    }
                }
                logInfo("id card usb 插入 ----- ${deviceAdd?.deviceId}  ${deviceAdd?.deviceName} $deviceAdd ")
            }

            override fun removeUsb(deviceRemove: UsbDevice?) {
                // Blocks further initHSOtg calls, drops any pending copy or init runnables and
                // uninitialises the API. Exceptions here are swallowed.
                if (isIDCardReader(deviceRemove)) {
                    try {
                        mIsRemoveIDCardReader = true
                        defaultRemoveCallback(this@IDCardRead, mCopyIDCardReadFileRunnable)
                        defaultRemoveCallback(this@IDCardRead, mInitIDCardRunnable)
                        mFixedHsOtgApi?.unInit()
                    } catch (e: Exception) {
                    }
                }
                logInfo("id card usb 移除 -----${deviceRemove?.deviceId}  ${deviceRemove?.deviceName} $deviceRemove ")
            }
        })
    }

    private fun initIDCardLogcat(initResult: Int?, isCallback: Boolean = false) {
        // A result other than 1, including null before the API exists, is logged with
        // troubleshooting text. onReadFailure is called only when isCallback is true, which is the
        // USB insert path.
        if (initResult != 1) {
            val message =
                "身份证阅读器初始化失败: $initResult \n 排查步骤: \n 1:如果插着鼠标请拔掉鼠标，然后重启设备再重新初始化，身份证模块会受到鼠标干扰\n 2:检查身份证模块是否插入"
            logError(message)
            if (isCallback) {
                mResultIDCardCallback.onReadFailure(1, message)
            }
        } else {
            sysPrint("IDCardRead ID card module id: ")
            mResultIDCardCallback.onInitSuccess("")
            logInfo("身份证阅读器初始化成功 ------ ")
        }
    }

    private fun initHSOtg(context: Context, delay: Long = 0L) {
        if (mIsRemoveIDCardReader) return
        // A repeat init is skipped when isIntervalTimePeriod reports true for the last init time
        // and this delay. The first call always passes because mLastInitTime is 0.
        if (mLastInitTime != 0L && isIntervalTimePeriod(mLastInitTime, delay)) return
        mLastInitTime = System.currentTimeMillis()
        mainSafePost(this, SafeRunnable {
            val handler = HSOtgResultHandler(this)
            // A fresh handler and API are built on every call, replacing the previous instance.
            mFixedHsOtgApi = FixedHsOtgApi(handler, context.applicationContext)
            // Example: with delayInit 5000, delay 1000 and the files missing, the copy runs at
            // 5000 ms and init runs at 7000 ms. With the files present, init runs at 6000 ms. The
            // copy delay ignores delay.
            var ms = delayInit + delay
            if (!isIDCardReadFileExists()) {
                defaultPostDelayed(this, delayInit.toLong(),  mCopyIDCardReadFileRunnable)
                ms += 1000L
            }
            defaultPostDelayed(this, ms, mInitIDCardRunnable)
        })
    }

    private val mCopyIDCardReadFileRunnable = Runnable {
        copyIDCardReadFile(globalApplication())
    }

    private val mInitIDCardRunnable = Runnable {
        val initResult = mFixedHsOtgApi?.init()
        initIDCardLogcat(initResult)
        // On failure with no USB camera, the reader is marked removed, which stops further
        // initHSOtg calls, and reopenUsb is called. If a USB camera exists, nothing more is
        // scheduled.
        if (initResult != 1) {
            val isExistUsbCamera = CameraSizeHelper.getInstance().isExistUsbCamera()
            if (!isExistUsbCamera) {
                mIsRemoveIDCardReader = true
                reopenUsb()
            }
        } else {
            readIdCard()
        }
    }

    private fun readIdCard() {
        if (isReadIDCard) return
        isReadIDCard = true
        mReadIDCardThread = thread {
            try {
                // The loop ends when the thread is interrupted or isReadIDCard is cleared.
                while (!Thread.currentThread().isInterrupted && isReadIDCard) {
                    mLastReadIdCardTime = System.currentTimeMillis()
                    ////////认证
                    val authenticateRet = mFixedHsOtgApi?.Authenticate(200, 200)
                    // Authenticate and ReadCard must both return 1. Any other result waits 300 ms
                    // and retries, while a fully handled card waits 500 ms.
                    if (authenticateRet == 1) {
                        //////////读卡
                        val idCardInfo = HSIDCardInfo()
                        val readCardRet = mFixedHsOtgApi?.ReadCard(idCardInfo, 200, 1300)
                        if (readCardRet == 1) {
                            /////////判断证件类型，非二代身份证时打印
                            val certType = idCardInfo.certType
                            // This only logs the type; the card is still processed.
                            if (certType != " ") {
                                sysPrint("IDCardRead Certificate type: Non ID card：$certType")
                            }
                            try {
                                ///////照片解码
                                val unpack = idCardPhotoHelper.unpack(idCardInfo.wltdata)
                                val first = unpack.first
                                // unpack must report 1 and give a bitmap, otherwise the loop
                                // retries after 300 ms.
                                if (first == 1 && unpack.second != null) {
                                    handleCommonIdCard(idCardInfo, unpack.second!!)
                                } else {
                                    sysPrint("IDCardRead id card Photo reading failed $first")
                                    Thread.sleep(300)
                                    continue
                                }
                            } catch (e: Exception) {
                                // An exception while decoding or handling the card is logged, then
                                // the loop falls through to the 500 ms pause.
                                logInfo("异常 -------------- ${Log.getStackTraceString(e)}")
                            }
                        } else {
                            logInfo("id card 身份证读取失败 $readCardRet")
                            Thread.sleep(300)
                            continue
                        }
                    } else {
                        Thread.sleep(300)
                        continue
                    }
                    Thread.sleep(500)
                }
            } catch (e: Exception) {
                // An interrupt during sleep means stop. Any other exception schedules a re-init
                // with 1000 ms extra delay. The thread ends in both cases.
                if (e is InterruptedException) {
                    logError("id card cancel --------- ")
                } else {
                    val info = "id card 读取异常：${Log.getStackTraceString(e)}"
                    logError(info)
                    initHSOtg(globalApplication(), 1000L)
                }
            }
            // Reset so that a later readIdCard can start a new thread.
            isReadIDCard = false
        }
    }

    class HSOtgResultHandler(private val idCardRead: IDCardRead) :
        Handler() {
        override fun handleMessage(msg: Message) {
            val what = msg.what
            logInfo("id card handleMessage  $what ")
            // A what of 1 starts the loop, a negative what or 99 schedules a re-init with 1000 ms
            // extra delay, and every other value is only logged.
            when {
                what == 1 -> {
                    idCardRead.readIdCard()
                }

                what < 0 || what == 99 -> {
                    idCardRead.initHSOtg(globalApplication(), 1000L)
                }
            }
        }
    }

    private fun handleCommonIdCard(hsIdCardInfo: HSIDCardInfo, bitmap: Bitmap) {
        // Each date defaults to -1 when it is missing or fails to parse, and successful values are
        // seconds since the epoch. For example, "2030.01.15" gives the local-midnight milliseconds
        // divided by 1000.
        var endTime = -1L
        var startTime = -1L
        var birth = -1L
        try {
            endTime = mSimpleDateFormat.parse(hsIdCardInfo.endDate).time / 1000
        } catch (e: Exception) {
        }
        try {
            startTime = mSimpleDateFormat.parse(hsIdCardInfo.strartDate).time / 1000
        } catch (e: Exception) {
        }
        try {
            birth = hsIdCardInfo.birthDay.time / 1000
        } catch (e: Exception) {
        }

        // The arguments are positional, so their order must match the IDCardInfo constructor.
        val mIDCardItem = IDCardInfo(
            hsIdCardInfo.peopleName,
            "ID000001",
            bitmap,
            hsIdCardInfo.sex,
            hsIdCardInfo.people,
            hsIdCardInfo.addr,
            birth,
            hsIdCardInfo.iDCard,
            hsIdCardInfo.department,
            endTime,
            startTime,
            ""
        )
        // Called on the read thread, not the main thread.
        mResultIDCardCallback.onReadResult(mIDCardItem)
    }
}
