/*
 * Drives a card reader that can poll IC card numbers, read identity documents, or do both at once,
 * and reports results through the IC and ID callbacks it is given. A mode field records which of
 * the three reads is active. Start and stop calls move between modes, first switching off the
 * reader's current continuous read and then letting reRead launch the next one. Nothing reaches
 * the reader until its device open succeeds: the first start call creates the helper and a USB
 * receiver, and the open listener sets the device flag and calls reRead after a delay. Results are
 * handed off to new threads, where card numbers are de-duplicated and identity data is mapped into
 * IDCardInfo.
 */
package com.zenretra.facesdk.icidconnection.idic

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import com.alnefen.byyj.Interface.onCardDeviceListener
import com.alnefen.byyj.M53Helper
import com.alnefen.byyj.beans.IdCardBean
import com.obrovio.udiskfileselector.usb.USBBroadCastReceiver
import com.obrovio.udiskfileselector.usb.UsbHelper
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafeDelayed
import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idcard.IIDCardRead
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.icidconnection.idcard.ReadResult
import com.zenretra.facesdk.icidconnection.idcard.isIDCardAndICCardModule
import com.zenretra.facesdk.other.usb.reopenUsb
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.text.Regex

class IDICReadImpl(private val mActivity: Activity) : IIDCardRead, ICardRead {

    companion object {
        /**
         * Values stored in mReadType: ID_WITH_IC is the combined mode used when both reads are
         * requested, and INVALID_VALUE_INT means nothing is being read.
         */
        const val READ_TYPE_IC = 0x00
        const val READ_TYPE_ID_CARD = 0x01
        const val READ_TYPE_ID_WITH_IC = 0x02
        private const val INVALID_VALUE_INT = -1
        /**
         * Matched against IdCardBean.idType in handleIDCardData to choose which card sub-object is
         * mapped.
         */
        private const val ID_CARD_TYPE_NORMAL = "C"
        private const val ID_CARD_TYPE_FOREIGNER = "I"
        private const val ID_CARD_TYPE_HONG_KONG_AND_MACAU_PASS = "J"
    }

    /**
     * Parses dates written as eight digits (year, month, day) in the default locale.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }
    private var mM53Helper: M53Helper? = null
    private var mUsbHelper: UsbHelper? = null

    /**
     * Volatile because the polling thread in readIC reads it while stop calls on other threads
     * clear it.
     */
    @Volatile
    private var isLoopReadIC = false
    private var mLoopReadIC: Thread? = null

    private var mReadCardCallback: IReadCardCallback? = null
    private var mReadIDCardCallback: IReadIDCardCallback? = null
    private var mReadType = INVALID_VALUE_INT

    /**
     * De-duplication state, read and written only inside the synchronized block in
     * handleCardNumber.
     */
    private var mLastUpdateCardTime = 0L
    private var mLastCardNumber = ""

    /**
     * Becomes true only when the open listener reports success; until then, start calls only
     * record the mode and run init.
     */
    private var isUseDevice = false
    /**
     * While true, a failed open with no USB camera present triggers reopenUsb; inserting a
     * matching module clears it.
     */
    private var isReOpenUsb = true

    /**
     * Always returns true; reading actually begins only once the device open succeeds.
     */
    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        mReadCardCallback = readCardCallback
        startReadIC()
        return true
    }

    override fun stopRead() {
        when (mReadType) {
            READ_TYPE_IC -> {
                isLoopReadIC = false
                mLoopReadIC?.interrupt()
                mReadType = INVALID_VALUE_INT
            }
            // In combined mode, stopping IC means closing the combined read and restarting as
            // ID-only once the reader confirms.
            READ_TYPE_ID_WITH_IC -> {
                stopContinuousRead {
                    mReadType = READ_TYPE_ID_CARD
                    reRead()
                }
            }
            else -> {}
        }
        mReadCardCallback = null
        // 当前未在读取身份证，则释放资源
        if (mReadType == INVALID_VALUE_INT) {
            releaseAll()
        }
    }

    /**
     * Closes the device with an empty listener, drops both helpers and unregisters the USB
     * receiver, so the next start rebuilds everything through initRead.
     */
    fun releaseAll() {
        mReadType = INVALID_VALUE_INT
        isLoopReadIC = false
        mLoopReadIC?.interrupt()
        isUseDevice = false
        mM53Helper?.getCardDevice(false) { _, _, _ -> }
        mM53Helper = null
        mUsbHelper?.unRegisterReceiver()
        mUsbHelper = null
    }

    override fun stopReadIDCard() {
        when (mReadType) {
            READ_TYPE_ID_CARD -> {
                stopReadIdInfoContinuous {
                    mReadType = INVALID_VALUE_INT
                }
            }
            READ_TYPE_ID_WITH_IC -> {
                stopContinuousRead {
                    mReadType = READ_TYPE_IC
                    reRead()
                }
            }
            else -> {}
        }
        mReadIDCardCallback = null
        // 当前未在读取身份证，则释放资源
        if (mReadType == INVALID_VALUE_INT) {
            releaseAll()
        }
    }

    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        this.mReadIDCardCallback = readIDCardCallback
        startReadID()
    }

    private fun init() {
        initRead()
    }

    /**
     * If mM53Helper is null, the callback never runs, so the mode change inside it does not
     * happen; stopContinuousRead behaves the same way.
     */
    private fun stopReadIdInfoContinuous(callback: () -> Unit) {
        // 先关闭连续读取
        mM53Helper?.getReadIdInfoContinuous(false, false) { isSuccess, _, _ ->
            logInfo("身份证 -- 关闭连续读取 $isSuccess")
            callback()
        }
    }

    private fun stopContinuousRead(callback: () -> Unit) {
        mM53Helper?.getContinuousRead(false) { isSuccess, _, _: String, _: String, _ ->
            logInfo("读取数据 混合读取关闭 $isSuccess")
            callback()
        }
    }

    /**
     * Example: with an ID read active (mode 1) and the device open, the reader's ID read is
     * closed, then the mode becomes 2 and reRead starts getContinuousRead. If the device is not
     * yet open, mode 1 becomes 2 and the open listener starts the combined read later.
     */
    private fun startReadIC() {
        if (!isUseDevice) {
            // 需要读取 IC ，则从身份证切换为混合读取
            mReadType = when (mReadType) {
                READ_TYPE_ID_CARD -> READ_TYPE_ID_WITH_IC
                else -> READ_TYPE_IC
            }
            init()
            return
        }
        // 身份证-混合读取
        // 已经在混合读取中
        when (mReadType) {
            // IC is already being read, alone or in combined mode, so nothing changes.
            READ_TYPE_IC,
            READ_TYPE_ID_WITH_IC -> {
            }
            READ_TYPE_ID_CARD -> {
                // 当前在读取身份证，则关闭身份证读取，改为混合读取
                stopReadIdInfoContinuous {
                    mReadType = READ_TYPE_ID_WITH_IC
                    reRead()
                }
            }
            else -> {
                // 未知状态下不可能调用到到这个方法，做一个兜底，但是不一定没问题
                mReadType = READ_TYPE_IC
                reRead()
            }
        }
    }

    /**
     * Mirror of startReadIC: an active IC poll turns into a combined read, and any other state
     * becomes ID-only.
     */
    private fun startReadID() {
        if (!isUseDevice) {
            // 需要读取 ID ，则从 IC 切换为混合读取
            mReadType = when (mReadType) {
                READ_TYPE_IC -> READ_TYPE_ID_WITH_IC
                else -> READ_TYPE_ID_CARD
            }
            init()
            return
        }
        // 身份证-混合读取
        // 已经在混合读取中
        when (mReadType) {
            READ_TYPE_ID_CARD,
            READ_TYPE_ID_WITH_IC -> {
            }
            READ_TYPE_IC -> {
                // 当前在循环读取 IC 卡，则停止循环读取，改为混合读取
                isLoopReadIC = false
                mLoopReadIC?.interrupt()
                mReadType = READ_TYPE_ID_WITH_IC
                reRead()
            }
            else -> {
                // 未知状态下不可能调用到到这个方法，做一个兜底，但是不一定没问题
                mReadType = READ_TYPE_ID_CARD
                reRead()
            }
        }
    }

    /**
     * Maps the mode to a reader call; INVALID_VALUE_INT starts nothing.
     */
    private fun reRead() {
        logInfo("读卡类型 ----- $mReadType ")
        when (mReadType) {
            READ_TYPE_IC -> readIC()
            READ_TYPE_ID_CARD -> readIDCard()
            READ_TYPE_ID_WITH_IC -> readIDWithIC()
        }
    }

    private fun readIC() {
        isLoopReadIC = true
        // Polls the UID every 500 ms until the flag is cleared or the thread is interrupted; an
        // interrupt during sleep throws InterruptedException, which the catch below absorbs,
        // ending the thread.
        mLoopReadIC = thread {
            try {
                while (!Thread.currentThread().isInterrupted && isLoopReadIC) {
                    mM53Helper?.getIcCardUIDRead { isSuccess, _, cardNumber ->
                        if (isSuccess) {
                            handleCardNumber(cardNumber)
                        }
                    }
                    Thread.sleep(500)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                e.sysPrint()
            }
        }
    }

    private fun readIDCard() {
        // The first argument switches continuous reading on here and off in
        // stopReadIdInfoContinuous; the second argument is false in both calls.
        mM53Helper?.getReadIdInfoContinuous(true, false) { isSuccess, msg, idCard ->
            logInfo("身份证数据 $isSuccess  $msg  $idCard")
            if (isSuccess) {
                handleIDCardData(idCard)
            }
        }
    }

    private fun readIDWithIC() {
        mM53Helper?.getContinuousRead(true) { isSuccess: Boolean, resultType: Int, erroInfo: String, ic_mess: String?, id_mess: IdCardBean? ->
            logInfo("读取数据 混合读取 ----- $isSuccess  $resultType  $erroInfo  $ic_mess  $id_mess")
            // resultType 1 carries an IC number string and 2 an IdCardBean; any other type or a
            // null payload is ignored.
            if (resultType == 1 && ic_mess != null) {
                // 读取 IC 卡
                handleCardNumber(ic_mess)
            } else if (resultType == 2 && id_mess != null) {
                // 读取 ID 卡
                handleIDCardData(id_mess)
            }
        }
    }

    /**
     * 注意：如果链接着鼠标，初始化失败的时候，请拔掉鼠标，否则总是上报 1 错误
     */
    private val mOpenDeviceListener = onCardDeviceListener { isSuccess, errorCode, errorTxt ->
        logInfo("身份证 初始化 ${isSuccess}  ${errorCode}  ${errorTxt} ")
        if (isSuccess) {
            isUseDevice = isSuccess
            // reRead runs on the main thread 1000 ms later and uses whatever mode is current at
            // that time.
            mainSafeDelayed(1000L, SafeRunnable {
                // 延迟一下，避免问题
                reRead()
            })
        } else if (isReOpenUsb && !CameraSizeHelper.getInstance().isExistUsbCamera()) {
            reInitUsb()
        } else {
            // Otherwise both callbacks, where set, receive code 1 with the same message.
            val errorMsg =
                "阅读器初始化失败: $errorCode  $errorTxt \n 排查步骤: \n 1:如果插着鼠标请拔掉鼠标，然后重启设备再重新初始化，阅读器会受到鼠标干扰\n 2:检查阅读器是否插入"
            logError(errorMsg)
            mReadIDCardCallback?.onReadFailure(1, errorMsg)
            mReadCardCallback?.onReadFailure(1, errorMsg)
        }
    }

    private fun reInitUsb() {
        if (!CameraSizeHelper.getInstance().isExistUsbCamera()) {
            thread { reopenUsb() }
        }
    }

    /**
     * Repeat calls are harmless: the USB helper is created once, and the reader opens only while
     * mM53Helper is null. Removal nulls that helper, so a later insert reopens it here.
     */
    private fun initRead() {
        if (mUsbHelper == null) {
            initUsbHelper(mActivity.applicationContext)
        }
        if (mM53Helper != null) {
            return
        }
        mM53Helper = M53Helper(mActivity)
        mM53Helper?.getCardDevice(true, mOpenDeviceListener)
    }

    /**
     * 去掉卡号前部的 0 后上报，同一卡号 2 秒内不重复上报
     */
    private fun handleCardNumber(cardNumber: String) {
        val id = cardNumber
        // Each report gets its own thread that locks this instance, so concurrent reports run one
        // at a time.
        thread { synchronized(this@IDICReadImpl) {
            // Reports when nothing has been reported yet, when the raw number differs from the
            // last one, or when isIntervalTimePeriod(last time, 2000) returns false.
            if (mLastUpdateCardTime <= 0L
                || mLastCardNumber != id
                || !isIntervalTimePeriod(mLastUpdateCardTime, 2000)
            ) {
                // Strips leading zeros only, so "000123" becomes "123" and "0000" becomes an empty
                // string. De-duplication still compares the unstripped number.
                val newId = Regex("^(0+)").replaceFirst(id, "")
                logInfo("串口数据 --------- 解析后： $newId")
                mReadCardCallback?.onReadResult(ReadCardResult(newId))
                mLastUpdateCardTime = System.currentTimeMillis()
                mLastCardNumber = id
            }
        } }
    }

    /**
     * 忽略掉毫秒，只返回秒
     */
    private fun parseDate(date: String): Long {
        // Returns seconds since the epoch at local midnight of the given date, or -1 when parsing
        // throws.
        return try {
            mSimpleDateFormat.parse(date).time / 1000
        } catch (e: Exception) {
            logError("时间解析异常 ----- ${Log.getStackTraceString(e)}")
            -1L
        }
    }

    private fun handleIDCardData(idCard: IdCardBean) {
        thread {
            // Any other idType yields null, and that null is still passed to the callback.
            val idCardInfo = when (idCard.idType) {
                ID_CARD_TYPE_NORMAL -> {
                    val card = idCard.C_IdCard
                    val startTime = parseDate(card.c_StartTime)
                    val endTime = parseDate(card.c_EndTime)
                    val born = parseDate(card.C_Born)
                    // End time is passed before start time, and the same constant second argument
                    // is used for every card type.
                    IDCardInfo(
                        card.c_Name, "ID000001", card.C_IdCardBitmap,
                        card.C_Gender, card.c_National, card.c_Address,
                        born, card.c_IdNumber, card.C_IssuingAuthority,
                        endTime, startTime
                    )
                }
                ID_CARD_TYPE_FOREIGNER -> {
                    val card = idCard.I_idCard
                    val startTime = parseDate(card.i_StartTime)
                    val endTime = parseDate(card.i_EndTime)
                    val born = parseDate(card.i_Born)
                    // Foreigner cards have no address or issuing authority here, so empty strings
                    // fill those slots.
                    IDCardInfo(
                        card.I_CName, "ID000001", card.i_IdCardBitmap,
                        card.I_Gender, card.I_National, "",
                        born, card.I_IdNumber, "",
                        endTime, startTime
                    )
                }
                ID_CARD_TYPE_HONG_KONG_AND_MACAU_PASS -> {
                    val card = idCard.j_idCard
                    val startTime = parseDate(card.J_StartTime)
                    val endTime = parseDate(card.j_EndTime)
                    val born = parseDate(card.J_Born)
                    // This card type has no nationality field, so an empty string is passed in its
                    // place.
                    IDCardInfo(
                        card.j_Name, "ID000001", card.j_IdCardBitmap,
                        card.j_Gender, "", card.j_Address,
                        born, card.j_IdNumber, card.j_IssuingAuthority,
                        endTime, startTime
                    )
                }
                else -> {
                    null
                }
            }
            // Invoked on this worker thread, not on the main thread.
            mReadIDCardCallback?.onReadResult(idCardInfo)
            logInfo("读取的数据 ----- ${ReadResult}(READ_DATA_TYPE_ID_CARD, idCardInfo = idCardInfo)")
        }
    }

    private fun initUsbHelper(applicationContext: Context) {
        mUsbHelper = UsbHelper(applicationContext).apply {
            registerReceiver(object : USBBroadCastReceiver.UsbListener {
                override fun insertUsb(deviceAdd: UsbDevice?) {
                    // Only a matching module counts: its insertion stops the reopen retries and
                    // calls initRead, which opens the reader if no helper exists.
                    if (isIDCardAndICCardModule(deviceAdd)) {
                        isReOpenUsb = false
                        // 重新初始化
                        initRead()
                    }
                    logInfo("id card usb 插入 ----- ${deviceAdd?.deviceId}  ${deviceAdd?.deviceName} ${deviceAdd} ")
                }

                override fun removeUsb(deviceRemove: UsbDevice?) {
                    if (isIDCardAndICCardModule(deviceRemove)) {
                        // Closes the device and drops the helper, so the next insert opens a fresh
                        // one.
                        mM53Helper
                            ?.getCardDevice(false) { _, _, _ -> }
                        mM53Helper = null
                    }
                    logInfo("id card usb 移除 -----${deviceRemove?.deviceId}  ${deviceRemove?.deviceName} ${deviceRemove} ")
                }
            })
        }
    }
}
