/*
 * Drives a USB-attached SAM card reader: a single-thread executor polls the reader, classifies the
 * card from the status byte it reports, and sends it to the passport, ID card, IC, transit, bank
 * or raw-APDU path. Results and status updates are not delivered directly; they are posted to a
 * main-looper Handler, which calls the stored ReadCardListener. The polling task, the M1
 * coroutines and the main thread share the mutable fields (listener, cached card records,
 * cardType, startTime, stopRequested). Message 1001 starts a poll, the MRZ fields must be set
 * before a passport read, and readCardStop must be called to end polling. M1 read, write and
 * password operations run on the IO dispatcher, retrying once after card authentication.
 */
package app.passport.apdu.findcard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.passport.apdu.CardReader
import app.passport.apdu.SdkContextHolder
import cardreader.protocol.frame.CardFrameCodec
import app.passport.apdu.nfc.card.SbCardReader
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassportUtil
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.sam.SAMCardService
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Implementing PBOCUtil.TransceiveApdu lets the bank-card helper below send its APDUs through
 * transceive, and so through the same USB device as every other command here.
 */
class PassportApduCommands : CardReader, PBOCUtil.TransceiveApdu {

    /**
     * Built with this during construction, so every PBOC exchange goes through transceive at the
     * end of the class.
     */
    val pbocUtil: PBOCUtil = PBOCUtil(this)

    /**
     * Holds the current polling task; startCardPolling refuses to submit a new one while this
     * future is not yet done.
     */
    @Volatile
    var readFuture: Future<*>? = null

    /**
     * When true, pollCardStatus probes cards reporting status 1 or 2 for a passport application,
     * and message 1002 delivers passportData instead of idCardData.
     */
    @Volatile
    var passportMode: Boolean = false

    // 是否取消
    var stopRequested: Boolean = false

    /**
     * Every listener callback runs on the main thread through here, keyed by message code: 1001
     * starts a poll, 1002 delivers the cached passport or ID record, 1003 and 1004 report an IC
     * number, and 1005 carries a status built by showStatus.
     */
    val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            1001 -> { startCardPolling() }
            1003 -> {
                // 1003 takes the number from the message bundle and always reports the type
                // CARD_IC.
                val str = msg.data.getString("icNumber")
                listener?.onReadICCardSuccess(str, StatusCode.CARD_IC.code)
            }
            1004 -> {
                // 1004 carries no data; it reads the icNumber and cardType fields as they stand
                // when the main thread handles the message.
                LogUtils.i("readcard",  "" + icNumber)
                listener?.onReadICCardSuccess(icNumber, cardType)
            }
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")

                listener?.onReadCardState(code, str)
            }
            1002 -> {
                // The choice is made when the message is handled, so changing passportMode between
                // posting and handling changes which record is delivered.
                if (passportMode) {
                    passportData?.let {
                        // Only for the log line; the delivered passport carries its own duration.
                        val useTime = SystemClock.elapsedRealtime() - startTime
                        LogUtils.i("STEPTIME", "" + it.documentNumber + " ， " +
                                "头像bitmap是否正常：" + (it.headBitmap != null) + ""
                                + useTime + "")
                        listener?.onReadPassportSuccess(it)
                    }
                } else {
                    idCardData?.let {
                        listener?.onReadIDCardSuccess(it)
                        LogUtils.i("STEPTIME", "" + TurnsUtils.getIDCardShort(it.id) + " ， " +
                                "头像bitmap是否正常：" + (it.bitmap != null) + "" + it.distime + "")

                        // Runs after the ID record has been delivered and gets the same listener,
                        // so the photo step reaches the caller after onReadIDCardSuccess.
                        ReadCardUtils.idCardPhoto(it, listener)
                    }
                }
            }
        }

        // Returning true marks every message as handled, including codes the when does not match.
        true
    }

    // 是否需要移动卡片
    @Volatile
    var lastNeedMoveCard: Boolean = true
    /**
     * With a single worker thread only one polling task, and the card read it dispatches, talks to
     * the reader at a time.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set at the start of each read and reset at some later steps; it feeds the 1002 timing log,
     * the cached passport duration and parseCardFrame.
     */
    @Volatile
    var startTime: Long = 0
    /**
     * Kept between reads so readPassportData can reuse it when the next MRZ values match.
     */
    var passportData: EPassportData? = null
    var idCardData: IdCardData? = null
    var icNumber: String? = ""
    var listener: ReadCardListener? = null
    /**
     * Set by readSamInfo from the SAM's reply and read by readIdCardData when it picks the request
     * frame for fingerprint decoding.
     */
    var fingerAltDecode: Boolean = false
    /**
     * These three MRZ values must be set before readPassportData runs; they are both the cache key
     * and the input to the passport read task.
     */
    var documentNumber: String = ""
    var dateOfBirth: String = ""
    var dateOfExpiry: String = ""
    /**
     * dispatchFoundCard uses -1 to mean "not yet classified"; each later branch runs only while it
     * is still -1.
     */
    var cardType: Int = 0

    // 读取护照数据
    fun readPassportData(reader: PassportApduCommands) {

        reader.showStatus(StatusCode.READCARD_START.code, "")

        reader.startTime = SystemClock.elapsedRealtime()

        LogUtils.d("readPassportData", "开始读取护照数据")

        if (Constant.isOpenLocalCache &&
            reader.passportData?.documentNumber == reader.documentNumber &&
            reader.passportData?.dateOfBirth == reader.dateOfBirth &&
            reader.passportData?.dateOfExpiry == reader.dateOfExpiry
        ) {
            // The duration is measured from the startTime set just above, so a cache hit reports
            // close to zero.
            reader.passportData?.duration = SystemClock.elapsedRealtime() - reader.startTime
            reader.showStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            reader.handler.sendEmptyMessage(1002)
            return
        } else {
            // Clearing the stale record means message 1002 cannot deliver a passport whose MRZ
            // values differ from the current ones.
            reader.passportData = null
        }

        // The SDK context comes from a weak reference; if it has already been cleared, the !!
        // throws NullPointerException before the read task starts.
        val mSamService = SAMCardService(AppContextHolder.context)
        EPassportUtil.setLogCallback(LogCallback())
        EPassportUtil.startReadTask(
            SdkContextHolder.contextWeakReference.get()!!,
            mSamService, reader.documentNumber,
            reader.dateOfBirth,
            reader.dateOfExpiry,
            Constant.isPassportPhoto, 1024,
            ReadPassportCallback(
                reader
            )
        )
    }

    // 读取身份证数据
    fun readIdCardData(reader: PassportApduCommands) {
        // 读取数据 读卡
        var m = 0
        var success = false
        // Set when the photo step succeeded but the data reply failed its byte check; it selects
        // the 03 failure below.
        var username = false
        reader.showStatus(StatusCode.READCARD_START.code, "")

        reader.startTime = SystemClock.elapsedRealtime()

        while (m <= 5) {
            m++
            val cardDt = SamUsbDevice.getInit().sendAndReadSAM(
                CardFrameCodec.readIdCardCmd,
                64,
                600
            )

            // A reply shorter than 10 bytes fails this check instead of throwing, and counts as
            // another attempt.
            if (cardDt.size >= 10 && cardDt[9] == 0x9F.toByte()) {

                for (i in 0..3) {
                    val photoDt = SamUsbDevice.getInit().sendAndReadSAM(
                        CardFrameCodec.readPhotoCmd,
                        64,
                        600
                    )
                    if (photoDt.size >= 10 && photoDt[9] == 0x90.toByte()) {
                        success = true
                        // Reset here so the time given to parseCardFrame runs from the photo
                        // acknowledgement, not from the first command.
                        reader.startTime = SystemClock.elapsedRealtime()
                        // Picks the request frame according to the decode image type and the
                        // fingerAltDecode flag that readSamInfo set.
                        val fingerPrint =
                            if (Constant.decodeImageType === DecodeImageType.LOCAL_DECODE_FINGER
                                || Constant.decodeImageType === DecodeImageType.SERVER_DECODE_FINGER
                            ) {
                                if (reader.fingerAltDecode) {
                                    CardFrameCodec.instance.buildFrame(byteArrayOf())
                                } else {
                                    CardFrameCodec.instance.buildFrame(byteArrayOf())
                                }
                            } else {
                                CardFrameCodec.instance.buildFrame(byteArrayOf())
                            }
                        // Uses a 4096-byte buffer and a 3000 timeout, far more than the 64-byte,
                        // 600 requests above, because this reply carries the whole record.
                        val cardData = SamUsbDevice.getInit().sendAndReadSAM(
                            fingerPrint,
                            4096, 3000
                        )

                        if (cardData.size >= 10 && cardData[9] == 0x90.toByte()) {
                            reader.idCardData = CardFrameCodec.instance.parseCardFrame(cardData, reader.startTime)
                            if (reader.idCardData != null) {
                                reader.showStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                // Fingerprint records are parsed only when the raw fingerprint
                                // bytes are present; otherwise fingerPrintData is left as
                                // parseCardFrame set it.
                                if (reader.idCardData!!.fingerPrint.isNotEmpty()) {
                                    reader.idCardData!!.fingerPrintData =
                                        CardFrameCodec.instance.parseFingerprints(reader.idCardData!!.fingerPrint)
                                }

                                // Only queues the delivery. The handler reads idCardData later on
                                // the main thread, after sendIdleCommand has returned the reader
                                // to idle.
                                reader.handler.sendEmptyMessage(1002)

                                reader.sendIdleCommand()
                            } else {
                                reader.showStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
                            }
                            return
                        } else {
                            username = true
                        }
                        // Leaves the photo loop after the single data attempt, so a bad data reply
                        // is not retried; it ends in the 03 failure.
                        break
                    }
                }
                if (!success) {
                    reader.showStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "02")
                    return
                }
                if (username) {
                    reader.showStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
                }

                // Every path that gets past the first 0x9F reply returns here or earlier, so the
                // outer loop never makes another read attempt.
                return
            }
        }
        reader.showStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "01")
    }

    /**
     * The reader has no Bluetooth side, so the callback is never invoked.
     */
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
        // 不支持更改蓝牙名称
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
        // 不支持获取电量
    }

    /**
     * Returns null whenever USB is switched off, without touching the device; callers must handle
     * the null.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        return if (Constant.OPEN_USB) {
            return SamUsbDevice.getInit().sendAPDUWithReturn(apdu, outTime)
        } else {
            null
        }
    }

    /**
     * Writes selectAppAltCmd once, then reads up to three 64-byte replies with a timeout of 800
     * each, until a reply is not all zero and has the alt header. After three tries the last reply
     * is used anyway. Returns (status, payload), where status comes from byte 10 and 0 means no
     * usable card. The payload runs from byte 10 up to, but not including, the last byte. For a
     * 64-byte reply that is bytes 10 to 62, 53 bytes, with the status byte itself at payload index
     * 0.
     */
    fun pollCardStatus(): Pair<Int, ByteArray> {
        return try {
            SamUsbDevice.getInit().write(
                CardFrameCodec.selectAppAltCmd,
                CardFrameCodec.selectAppAltCmd.size
            )

            var result: ByteArray
            var i = 0

            do {
                result = SamUsbDevice.getInit().readSAM(
                    64, 800
                )
                i++
            } while ((BytesUtils.isByteArrayAllZero(result) || !CardFrameCodec.instance.isAltHeader(
                    result
                )) && i < 3
            )

            LogUtils.i("" + BytesUtils.bytesToHexString(result))

            // A reply shorter than 10 bytes throws here; the catch turns it into status 0, so the
            // polling loop simply polls again.
            if (result[9] != 0x90.toByte()) {
                return Pair(0, ByteArray(0))
            }

            var status = result[10].toInt() and 0xFF

            // A card is probed for the passport application only in passport mode and only when
            // the reader reports status 1 or 2. A 90 00 reply to selectAidCmd upgrades the status
            // to 200, which startCardPolling routes to readPassportData.
            if ((status == 1 || status == 2) && passportMode) {
                // A null reply is replaced with 00 00, so a missing answer leaves the status
                // unchanged instead of throwing.
                val result2 = SamUsbDevice.getInit().sendAPDUWithReturn(CardFrameCodec.selectAidCmd, 200) ?: byteArrayOf(0x00, 0x00)

                // 判断是否为护照数据。
                if (result2[0] == 0x90.toByte() && result2[1] == 0x00.toByte()) {
                    status = 200
                }
            }

            Pair(status, result.copyOfRange(10, result.size - 1))
        } catch (e: Exception) {

            LogUtils.e("" + e.message)
            // Any exception, including index errors on short replies, reports "no card", which
            // keeps the polling loop going.
            Pair(0, ByteArray(0))
        }
    }

    // 读取sam信息
    fun readSamInfo(): String {

        try {
            // Cleared first so the flag reflects only the SAM that answers this call, even if the
            // call later fails.
            fingerAltDecode = false

            var status: ByteArray
            var i = 0
            do {
                i++
                status = SamUsbDevice.getInit().sendAndReadSAM(
                    CardFrameCodec.cancelCmd,
                    64,
                    500
                )
            } while ((!(status[9] == 0x90.toByte() && status[10] == 0x05.toByte() && status[11] == 0x00.toByte())) && i < 3)
            // Checked again because the loop also ends after three tries without a match; in that
            // case the method falls through and returns an empty string.
            if (status[9] == 0x90.toByte() && status[10] == 0x05.toByte() && status[11] == 0x00.toByte()) {

                // The replies to these SAM exchanges are only logged; none of them changes the
                // return value or any field except fingerAltDecode.
                if (status[12] == 0x21.toByte()) {
                    val randomLength = 16
                    val keyLength = 32

                    val tailData =
                        byteArrayOf(0xA1.toByte(), keyLength.toByte()) + BytesUtils.genRandomBytes(
                            randomLength
                        )

                    val requestCmd = CardFrameCodec.instance.buildFrame(tailData)
                    val samstatus = SamUsbDevice.getInit().sendAndReadSAM(
                        requestCmd,
                        256,
                        100
                    )
                    LogUtils.i("", "sam auth result = " + BytesUtils.bytesToHexString(samstatus))
                }

                if (status[12] == 0x21.toByte() && Constant.samCode.isNotEmpty()) {
                    val requestCmd = CardFrameCodec.instance.buildFrame(
                        byteArrayOf(0x12, 0xFD.toByte()) + Constant.samCode
                    )
                    val samstatus = SamUsbDevice.getInit().sendAndReadSAM(
                        requestCmd,
                        64,
                        100
                    )
                    LogUtils.i("", "sam key result = " + BytesUtils.bytesToHexString(samstatus))

                    val requestAltCmd = CardFrameCodec.instance.buildAltFrame(
                        byteArrayOf() + Constant.samCode
                    )
                    val samaltstatus = SamUsbDevice.getInit().sendAndReadSAM(
                        requestAltCmd,
                        64,
                        100
                    )
                    LogUtils.i("", "sam local key result = " + BytesUtils.bytesToHexString(samaltstatus))

                    val requestAltCmd2 = CardFrameCodec.instance.buildAltFrame(
                        byteArrayOf() + Constant.samCode
                    )
                    val samaltstatus2 = SamUsbDevice.getInit().sendAndReadSAM(
                        requestAltCmd2,
                        64,
                        100
                    )
                    LogUtils.i("", "sam key result2 = " + BytesUtils.bytesToHexString(samaltstatus2))
                }

                if (status[12] == 0x10.toByte()) {
                    fingerAltDecode = true
                    val requestCmd = CardFrameCodec.instance.buildFrame(
                        byteArrayOf()
                    )
                    SamUsbDevice.getInit().sendAndReadSAM(
                        requestCmd,
                        64,
                        100
                    )
                    val requestAltCmd2 = CardFrameCodec.instance.buildFrame(
                        byteArrayOf()
                    )
                    SamUsbDevice.getInit().sendAndReadSAM(
                        requestAltCmd2,
                        64,
                        100
                    )
                }

                return CardFrameCodec.instance.parseSamId(status)
            }
        } catch (e: Exception) {
        }

        return ""
    }

    /**
     * Returns true only when the reader reports status 4 for the select command and then
     * acknowledges the frame built from psnBytes with 0x90 at byte 9. Each failure queues several
     * status messages in order and returns false. The finally block runs on every exit, so when
     * move-card is required the command set before the exchange is always followed by a restoring
     * one.
     */
    fun authenticateM1Card(psnBytes: ByteArray): Boolean {
        try {
            if (!Constant.OPEN_USB) {
                showStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg)

                return false
            }

            if (Constant.isNeedMoveCard()) {
                sendMoveCardCommand(false)
            }

            val status = SamUsbDevice.getInit().sendAndReadSAM(
                CardFrameCodec.selectAppAltCmd,
                64,
                100
            )

            LogUtils.i("" + BytesUtils.bytesToHexString(status))
            // A reply shorter than 11 bytes throws here instead, and ends in the M1_ERROR path of
            // the catch.
            if (!(status[9] == 0x90.toByte() && (status[10].toInt() and 0xFF) == 4)) {
                showStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                showStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                showStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
                return false
            }
            showStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            val cmd = CardFrameCodec.instance.buildAltFrame(
                byteArrayOf() + psnBytes
            )

            val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)

            if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {
                showStatus(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                showStatus(StatusCode.READCARD_FAILE.code, "")
                return false
            }

            return true
        } catch (e: Exception) {
            showStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
            showStatus(StatusCode.READCARD_FAILE.code, "")
            return false
        } finally {
            if (Constant.isNeedMoveCard()) {
                sendMoveCardCommand(Constant.isNeedMoveCard())
            }
        }
    }

    /**
     * Does nothing when USB is off; the reply, with its short timeout of 50, is read and
     * discarded.
     */
    fun sendIdleCommand() {
        if (Constant.OPEN_USB) {
            // 空闲指令
            val data = CardFrameCodec.instance.buildAltFrame(
                byteArrayOf()
            )
            SamUsbDevice.getInit().sendAndReadSAM(
                data,
                64,
                50
            )
        }
    }

    override fun onReaderReady() {

    }

    /**
     * This and the other overrides that take a context only forward to
     * CardReader.ReadCardManager2; none of them changes this instance's fields.
     */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReadCardManager2.startReading(context, readCardListener)
    }


    /**
     * Stores the listener so status messages and results from the coroutine reach it. Any
     * exception thrown by launchM1Read goes to the error block, which reports M1_ERROR and then
     * READCARD_FAILE with the exception message.
     */
    override fun readM1Data(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener

        RxLifeScope().launch({
            launchM1Read(byteArray, readCardListener)
        }, {
            showStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)

            showStatus(
                StatusCode.READCARD_FAILE.code, "" + it.message
            )
        })
    }

    override fun onReaderStop() {

    }

    override fun closeOrOpenAutoFindCard(isAuto: Boolean) {
    }


    override fun onReaderIdle() {

    }

    /**
     * Safe to call from the executor or IO threads because it only queues message 1005. The
     * listener is read when the main thread handles the message, so messages that readCardStop has
     * removed are never delivered.
     */
    fun showStatus(code: Int, string: String) {
        LogUtils.i("readcard",  "" + string)
        val msg = handler.obtainMessage()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", string)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    override fun readCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        CardReader.ReadCardManager2.readCardWithIntent(context, intent, readCardListener)
    }

    override fun readPassportWithMrz(
        context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String,
        dateOfExpiryStr: String, readCardListener: ReadCardListener
    ) {
        CardReader.ReadCardManager2.readPassportWithMrz(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    /**
     * The mode and port arguments are not passed on; only the context, appid, device, reader IP
     * and listener are forwarded.
     */
    override fun initReader(
        context: Context, appid: String, device: File, mode: Int,
        rfReaderIp: String, port: Int, initListener: InitListener
    ) {
        CardReader.ReadCardManager2.initReader(context, appid, device, rfReaderIp, initListener)
    }


    /**
     * Waits up to 1000 for the reply and ignores it; both startCardPolling and authenticateM1Card
     * depend on this call finishing before their next command.
     */
    fun sendMoveCardCommand(isMoved: Boolean) {
        // 按是否需要移卡发送指令
        val data = if (isMoved)
            CardFrameCodec.instance.buildAltFrame(
                byteArrayOf()
            )
        else
            CardFrameCodec.instance.buildAltFrame(
                byteArrayOf()
            )

        SamUsbDevice.getInit().sendAndReadSAM(
            data,
            64,
            1000
        )
    }

    /**
     * Handles a card that reported status 1. It tries, in order, the SB check, the LCT number read
     * and the bank application select, each only when that card type is enabled and cardType is
     * still -1. If none claims the card, it returns the reader to idle and hands the raw poll
     * payload to onAPDUFindCardSuccess.
     */
    fun dispatchFoundCard(data: ByteArray?) {
        cardType = -1
        showStatus(StatusCode.READCARD_START.code,"")
        startTime = SystemClock.elapsedRealtime()
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
            val uid = SamUsbDevice.getInit().sendAPDUWithReturn(
                BytesUtils.hexStringToBytes(""), 200
            )

            if (SbCardReader.instance.isCard(uid)) {
                try {
                    val number: String
                    // The number's offset and length come from the payload itself. Example:
                    // data[1] = 4 gives index 7, and if data[6] = 8 the number is the hex of bytes
                    // 7 to 14. A null or too-short payload throws, which is reported as a failure.
                    val index = (data!![1].toInt() and 0xFF) + 3
                    number = BytesUtils.bytesToHexString(
                        data.copyOfRange(
                            index,
                            index + (data[index - 1].toInt() and 0xFF)
                        )
                    )
                    cardType = StatusCode.CARD_SB.code
                    showStatus(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)

                    handler.post(Runnable{
                        listener?.onReadICCardSuccess(
                            number, cardType
                        )
                    })

                    sendIdleCommand()
                } catch (e: Exception) {
                    showStatus(StatusCode.READCARD_FAILE.code,StatusCode.READCARD_FAILE.msg)
                }

                // Returns after an SB card whether decoding succeeded or not, so such a card never
                // reaches the LCT or bank checks.
                return
            }
        }

        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && cardType == -1) {
            val result = SamUsbDevice.getInit().sendAPDUWithReturn(
                byteArrayOf(), 200
            )

            // The reply must be longer than 16 bytes. The card number is the hex of bytes 8 to 15
            // (16 characters), and its characters 4 to 7 pick the type. For example "12346605…"
            // gives "6605", which maps to CARD_LCT_OLD.
            if (result != null && result.size > 16) {
                val cardNumber = BytesUtils.bytesToHexString(
                    result.copyOfRange(
                        8,
                        16
                    )
                )
                val cardType2 = cardNumber.subSequence(4, 8).toString()
                if (cardType2 == "6604") {
                    cardType = StatusCode.CARD_LCT_STUDENT.code
                } else if (cardType2 == "6605") {
                    cardType = StatusCode.CARD_LCT_OLD.code
                } else if (cardType2.startsWith("66")) {
                    cardType = StatusCode.CARD_LCT_NORMAL.code
                }
                // If no prefix matched, cardType stays -1 and control falls through to the bank
                // check.
                if (cardType != -1) {
                    if (cardNumber.isNotEmpty()) {
                        showStatus(StatusCode.READCARD_SUCCESS.code,"其他类型卡类型，解码完成")

                        sendIdleCommand()

                        handler.post(Runnable{
                            listener?.onReadICCardSuccess(
                                cardNumber, cardType
                            )
                        })
                        return
                    }
                }
            }


        }

        // 银行卡
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)
            && cardType == -1
            && pbocUtil.pbocAppSelect() >= 0
        ) {
            cardType = StatusCode.CARD_BANK.code

            // 获取银行卡交易信息
            val cardInfo = pbocUtil.pbocCertificateNum()
            // The transaction detail is added to the same map that is serialised below.
            cardInfo["transDetail"] = pbocUtil.pbocGetTransDetail()
            var result  = ""
            try {
                // If serialisation throws, the error is only logged and result stays an empty
                // string.
                result = JsonUtils.toJson(cardInfo)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "" + e.message)
            }
            if (cardInfo.isEmpty()) {
                showStatus(StatusCode.READCARD_FAILE.code,StatusCode.READCARD_FAILE.msg)
            } else {

                showStatus(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)
                sendIdleCommand()
                handler.post(Runnable{
                    listener?.onReadICCardSuccess(
                        result, cardType
                    )
                })
            }
            // Returns after the bank branch whatever its outcome, so a bank card never reaches the
            // raw-APDU fallback.
            return
        }

        sendIdleCommand()
        handler.post(Runnable{
            listener?.onAPDUFindCardSuccess(data)
        })

    }

    /**
     * Follows the same pattern as readM1Data: it stores the listener, runs the operation in a
     * lifecycle scope, and reports any exception as M1_ERROR followed by READCARD_FAILE.
     */
    override fun writeM1Data(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener

        RxLifeScope().launch({
            launchM1Write(byteArray)
        }, {
            showStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)

            showStatus(StatusCode.READCARD_FAILE.code, "" + it.message)
        })
    }


    /**
     * Always reports no card; presence is only learned through the polling task.
     */
    override fun isCardPresent(): Boolean {
        return false
    }

    override fun onAutoFindStart() {

    }

    /**
     * Follows the same launch and error-reporting pattern as readM1Data and writeM1Data.
     */
    override fun updateM1Password(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener

        RxLifeScope().launch({
            launchM1UpdatePassword(byteArray)
        }, {
            showStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)

            showStatus(StatusCode.READCARD_FAILE.code, "" + it.message)
        })
    }

    /**
     * Requires exactly 9 bytes: bytes 0 to 7 are the authentication data, and bytes 0 and 8 go
     * into the read frame (0x21, 0x00, psn[0], psn[8]). The read is tried first without
     * authentication. If the reader rejects it, the card is authenticated and the read is retried
     * once. A successful reply yields the 16 bytes at offsets 10 to 25.
     */
    private suspend fun launchM1Read(psnBytes: ByteArray, readCardListener: ReadCardListener) {
        // This status is sent on the caller's dispatcher, before the switch to IO.
        showStatus(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)
        withContext(Dispatchers.IO) {
            if (psnBytes.size != 9) {
                showStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                showStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }

            val cmd = CardFrameCodec.instance.buildAltFrame(
                byteArrayOf(
                    0x21, 0x00, psnBytes.first(), psnBytes.last()
                )
            )

            val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)
            if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {

                // If authentication fails, authenticateM1Card has already reported the failure, so
                // nothing more is reported here.
                if (authenticateM1Card(psnBytes.copyOfRange(0, 8))) {
                    val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)
                    if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {
                        showStatus(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                        showStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    } else {
                        val data = samCmd.copyOfRange(10, 26)

                        showStatus(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(data))
                        handler.post(Runnable {
                           readCardListener.onResultM1Data(data)
                        })
                    }
                }
                return@withContext
            } else {
                val data = samCmd.copyOfRange(10, 26)

                showStatus(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(data))
                handler.post(Runnable {
                    readCardListener.onResultM1Data(data)
                })
            }
        }
    }

    /**
     * Accepts 10 to 25 bytes: bytes 0 to 7 authenticate, bytes 0 and 8 follow 0x22, 0x00 in the
     * frame, and bytes 9 onward are the data. For example, a 25-byte input gives 16 data bytes and
     * a 20-byte tail. Like the read, it retries once after authentication.
     */
    private suspend fun launchM1Write(psnBytes: ByteArray) {
        showStatus(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
        withContext(Dispatchers.IO) {
            if (psnBytes.size !in 10..25) {
                showStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                showStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }

            val tailData = byteArrayOf(
                0x22,
                0x00,
                psnBytes[0],
                psnBytes[8]
            ) + psnBytes.copyOfRange(9, psnBytes.size)

            val cmd = CardFrameCodec.instance.buildAltFrame(tailData)

            val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)
            if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {
                if (authenticateM1Card(psnBytes.copyOfRange(0, 8))) {
                    val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)
                    if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {
                        showStatus(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                        showStatus(StatusCode.READCARD_FAILE.code, "")
                    } else {
                        showStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                        showStatus(StatusCode.READCARD_SUCCESS.code, "")
                    }
                }
            } else {
                showStatus(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                showStatus(StatusCode.READCARD_SUCCESS.code, "")
            }
        }
    }

    /**
     * Requires exactly 14 bytes. The tail is bytes 0 and 1 followed by bytes 8 to 13, 8 bytes in
     * all, while bytes 0 to 7 are used if authentication is needed before the single retry.
     */
    private suspend fun launchM1UpdatePassword(psnBytes: ByteArray) {
        showStatus(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
        withContext(Dispatchers.IO) {
            if (psnBytes.size != 14) {
                showStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                showStatus(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                return@withContext
            }

            val tailData = byteArrayOf() + psnBytes.copyOfRange(0, 2) + psnBytes.copyOfRange(
                8,
                psnBytes.size
            )
            val cmd = CardFrameCodec.instance.buildAltFrame(tailData)

            val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)
            if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {
                if (authenticateM1Card(psnBytes.copyOfRange(0, 8))) {
                    val samCmd = SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 200)
                    if (samCmd.size < 10 || samCmd[9] != 0x90.toByte()) {
                        showStatus(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                        showStatus(StatusCode.READCARD_FAILE.code, "")
                    } else {
                        showStatus(
                            StatusCode.M1_UPPSW_SUCCESS.code,
                            StatusCode.M1_UPPSW_SUCCESS.msg
                        )
                        showStatus(StatusCode.READCARD_SUCCESS.code, "")
                    }
                }
            } else {
                showStatus(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
                showStatus(StatusCode.READCARD_SUCCESS.code, "")
            }
        }
    }

    /**
     * Submits one polling task. The task syncs the move-card setting, polls every 100 ms until a
     * non-zero status appears or a stop is requested, and then dispatches on that status: 200
     * passport, 1 dispatchFoundCard, 2 ID card, 3 IC number, 4 ReadCardPoster. The task ends after
     * a single card, so the next poll needs another call, for example through message 1001.
     */
    fun startCardPolling() {
        if (stopRequested) return
        if (!Constant.OPEN_USB) return
        // A null future or a finished one allows a new submission; a running one makes this call
        // do nothing.
        if (readFuture?.isDone == false) return  // 防止重复启动

        readFuture = executor.submit(Runnable {
            try {
                if (lastNeedMoveCard != Constant.isNeedMoveCard()) {
                    lastNeedMoveCard = Constant.isNeedMoveCard()
                    sendMoveCardCommand(Constant.isNeedMoveCard())
                }

                showStatus(StatusCode.FIND_CARD_START.code,StatusCode.FIND_CARD_START.msg)

                var result: Pair<Int, ByteArray>
                while (true) {
                    result = pollCardStatus()
                    // The sleep also runs after a successful poll, so every dispatch starts at
                    // least 100 ms after the card answered.
                    Thread.sleep(100)
                    if (result.first != 0) {
                        break
                    }
                    if (stopRequested) return@Runnable
                }

                // Checked again because the loop can exit on a found card after a stop was
                // requested; in that case the card is ignored.
                if (stopRequested) return@Runnable

                LogUtils.i("readcard",  "" + result.first)
                showStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg + "" + result.first + "")

                when (result.first) {
                    200 -> {
                        readPassportData(this)
                        return@Runnable
                    }
                    1 -> {
                        dispatchFoundCard(result.second)
                        return@Runnable
                    }
                    2 -> {
                        // A card reporting status 2 is read as an ID card only if this UID reply
                        // is exactly 10 bytes and ends in 90 00. Any other reply, including null,
                        // hands the poll payload to onAPDUFindCardSuccess.
                        val uid = SamUsbDevice.getInit().sendAPDUWithReturn(NFcCmd.CMD_READ_UUID)
                        val uidText = "uid = " + BytesUtils.bytesToHexString(uid)
                        if (uid == null || uid.size != 10 || uid[uid.size - 2] != 0x90.toByte() || uid[uid.size - 1] != 0x00.toByte()
                        ) {
                            handler.post(Runnable{
                                listener?.onAPDUFindCardSuccess(
                                    result.second
                                )
                            })

                            return@Runnable
                        }

                        readIdCardData(this)

                        return@Runnable
                    }
                    3 -> {
                        // The payload holds the status at index 0 and the length at index 1. For
                        // example, a length of 4 makes the id the hex of bytes 2 to 5, which is 8
                        // characters.
                        val len = (result.second[1].toInt() and 0xFF)
                        val id = BytesUtils.bytesToHexString(
                            result.second.copyOfRange(
                                2,
                                len + 2
                            )
                        )

                        sendIdleCommand()
                        handler.post(Runnable{
                            listener?.onReadICCardSuccess(
                                id, StatusCode.CARD_IC.code
                            )
                        })
                        return@Runnable
                    }
                    4 -> {
                        // Reset before the poster is queued, so the classification does not carry
                        // over from an earlier card.
                        cardType = -1

                        sendIdleCommand()
                        handler.post(ReadCardPoster(this, result.second))
                        return@Runnable
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                showStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            }
        })
    }

    /**
     * Turning OPEN_USB off makes startCardPolling, sendIdleCommand and sendAPDUWithReturn return
     * without touching the device after it is closed.
     */
    override fun readCardReleaseDestory() {
        Constant.OPEN_USB = false
        SamUsbDevice.getInit().close()
    }

    /**
     * Does not interrupt the running task; that task exits at its next check of stopRequested.
     * Removing every queued message and callback drops pending statuses and results, including
     * Runnables already posted.
     */
    override fun readCardStop() {
        listener = null
        stopRequested = true   // 立即取消轮询调度
        handler.removeCallbacksAndMessages(null)   // 清理所有消息
    }

    /**
     * 回调给 PBOCUtil 的 SDK 层，用于与硬件读卡器通信
     */
    override fun transceive(data: ByteArray): ByteArray {
        // A null reply from the device becomes an empty array, so PBOCUtil always gets a non-null
        // response.
        return SamUsbDevice.getInit()
            .sendAPDUWithReturn(data) ?: byteArrayOf()
    }
}
