/*
 * Drives an OTG USB card reader: a background handler thread polls for a contactless card, reads
 * an M1 UID or an ID card depending on the detected type, and reports to the base class callbacks.
 * The reader posts ID-card outcomes to a main-looper handler, which parses them and restarts
 * polling after 500 ms. The isCardLeave flag links polls so each card arrival is reported once.
 * USB insert and remove events start and stop the cycle through initEid and unInitEid.
 */
package com.zenretra.facesdk.icidconnection.eidthree

import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

import com.renletro.icardreader.tools.ICCardType
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idic.BaseIDICManager
import com.zenretra.facesdk.icidconnection.nfc.NFCHelperTwo
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

import java.text.SimpleDateFormat
import java.util.Locale

import sunrise.api.CommonUtil
import sunrise.api.ReaderType
import sunrise.otg.SRotgCardReader

/**
 * OTG 连接方式
 * usbDevice vendorId : 13491 ,product Id 8
 */
class EIDCardThreeRead : BaseIDICManager() {

    companion object {
        private const val TAG = "EIDCardThreeRead"

        /**
         * 是否是 EIDCardThree
         */
        fun isEIDCardThreeDevice(device: UsbDevice?): Boolean {
            if (device == null) {
                return false
            }
            // Only vendor id 13491 with product id 8 matches; a null device returns false.
            return device.vendorId == 13491 && device.productId == 8
        }
    }


    /**
     * The yyyyMMdd pattern is passed to NFCHelperTwo.parseIDCardData for the ID card's date
     * fields.
     */
    private val mSimpleDateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    private var startTime = 0L

    /**
     * 卡片是否已离开
     */
    private var isCardLeave = false

    /**
     * Stops a second init from creating another handler thread; unInitEid resets it so a later
     * insert can start again.
     */
    private var isInit = false

    /**
     * 初始化
     */
    private fun init() {
        if (isInit) {
            return
        }
        isInit = true
        CommonUtil.getInstance().setAppKey("YOUR_APP_KEY")
        CommonUtil.getInstance().setAppSecret("YOUR_APP_SECRET")
        CommonUtil.getInstance().setPassword("YOUR_PASSWORD")
        CommonUtil.getInstance().setNormalLog(true)
        CommonUtil.getInstance().configLogListener { tag -> sysPrint("EIDCardThreeRead module：$tag") }
        CommonUtil.getInstance().initReaderType(ReaderType.OTG)
        mHandlerThread = HandlerThreadHelper("EIDCardThreeRead")
        // Runs the first poll at once; the runnable or uiHandleMessage schedules each later poll.
        mHandlerThread!!.execute(readRunnable)
        //设置读取类型
        mOTGReaderHelper.configICCardType(ICCardType.NFC_SLOT)
    }

    /**
     * 子线程
     */
    private var mHandlerThread: HandlerThreadHelper? = null

    /**
     * 读取 线程
     */
    private val readRunnable = SafeRunnable {
        //获取 检测非金融卡
        val cardType = mOTGReaderHelper.checkNotContactCardType()
        sysPrint("EIDCardThreeRead run: cardType = $cardType")
        // Type 1 or 2 reads an M1 UID, 0 starts an ID-card read, and any other value is treated as
        // no card present.
        when (cardType) {
            1, 2 -> {
                //读取 M1 卡 UID
                val readM1CardUID = mOTGReaderHelper.readM1CardUID()
                sysPrint("EIDCardThreeRead readM1CardUID result:$readM1CardUID")
                sendReadRunnable()
                // The UID is reported only after an empty poll, so a card held on the reader is
                // re-read every 200 ms but reported once, on the main thread.
                if (isCardLeave) {
                    isCardLeave = false
                    mainSafePost(this, SafeRunnable {
                        //回调
                        mReadICCardCallback?.onReadResult(ReadCardResult(readM1CardUID))
                    })
                }
            }
            0 -> {
                if (isCardLeave) {
                    isCardLeave = false
                    // No reschedule here: the read finishes asynchronously through mMainHandler,
                    // and uiHandleMessage restarts polling.
                    startTime = SystemClock.elapsedRealtime()
                    //使用 json 的解析结构
                    mOTGReaderHelper.readIDCardByJson()
                } else {
                    // The same ID card has stayed since its last read, so it is not read again.
                    sendReadRunnable()
                }
            }
            else -> {
                isCardLeave = true
                sendReadRunnable()
            }
        }
    }

    private fun sendReadRunnable(delay: Int = 200) {
        mHandlerThread?.apply {
            // Removing first keeps at most one pending poll when both threads reschedule.
            removeCallback(readRunnable)
            postDelayed(delay.toLong(), readRunnable)
        }
    }

    private val mMainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            uiHandleMessage(msg)
        }
    }

    override fun initEid() {
        init()
    }

    override fun unInitEid() {
        //回收链接
        CommonUtil.clear()
        //回收线程
        mHandlerThread?.release()
        // With the thread gone, sendReadRunnable does nothing, so polling stops until initEid runs
        // again.
        mHandlerThread = null
        isInit = false
    }

    /**
     * 发送过来的信息
     * @param msg 消息
     */
    private fun uiHandleMessage(msg: Message) {
        // Code 0 carries the result string, 10001 progress that is only logged, and other codes go
        // to NFCHelperTwo.parseMessage; the 0 and other branches resume polling after 500 ms.
        when (msg.what) {
            0 -> {
                handleSuccessMsg(msg)
                sendReadRunnable(500)
            }
            10001 -> {
                logInfo("身份证读取进度：" + msg.obj)
            }
            else -> {
                NFCHelperTwo.parseMessage(mReadIDCardCallback, msg)
                sendReadRunnable(500)
            }
        }
    }

    /**
     * 获取身份证信息成功
     * @param message 携带的信息
     */
    private fun handleSuccessMsg(message: Message) {
        logInfo("身份证读取成功:" + message.obj)
        val obj = message.obj
        // A null or non-String payload is logged and dropped without any callback.
        if (obj == null || (obj !is String)) {
            logError("handleSuccessMsg obj 为 null")
            return
        }

        // Parsing runs on the handler thread, and a null parse result reports nothing.
        mHandlerThread?.execute {
            val idData = NFCHelperTwo.parseIDCardData(obj, mSimpleDateFormat) ?: return@execute
            mReadIDCardCallback?.onReadResult(idData)
        }
    }

    private val mOTGReaderHelper: SRotgCardReader by lazy {
        // Built on first use with the main-looper handler, so reader messages arrive in
        // uiHandleMessage.
        SRotgCardReader(mMainHandler, globalApplication().applicationContext)
    }


    override fun removeUsb(deviceRemove: UsbDevice) {
        if (isEIDCardThreeDevice(deviceRemove)) {
            sysPrint("EIDCardThreeRead removeUsb")
            unInitEid()
        }
    }

    override fun insertUsb(deviceAdd: UsbDevice) {
        super.insertUsb(deviceAdd)
        if (isEIDCardThreeDevice(deviceAdd)) {
            sysPrint("EIDCardThreeRead insertUsb")
            initEid()
        }
    }
}
