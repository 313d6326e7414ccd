/*
 * Drives a second-generation ID card reader through the card-reader library's ReadCardManager and
 * turns its callbacks into IDCardInfo and ReadCardResult values for the BaseIDICManager callbacks.
 * initEid picks the reader transport from idCardModuleType. For TTL and NFC modules it first gates
 * on a license check, which runs on a worker thread and re-enters initEid on the main thread. Once
 * the library reports a successful init, startRead fetches the device id, reports onInitSuccess
 * once and starts continuous reading with readCardListener; NFC modules skip this, and onNewIntent
 * feeds each tag intent instead. unInitEid stops and releases the manager and clears the init and
 * read flags so initEid can run again.
 */
package com.zenretra.facesdk.icidconnection.eidtwo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import com.vallerex.bean.IdCardData
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.mainSafePost
import com.zenretra.facesdk.helper.ESStoreHelper
import com.zenretra.facesdk.helper.EidStateHelper
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.idic.BaseIDICManager
import com.zenretra.facesdk.icidconnection.serialport.ESCardDataHandler
import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.FileUtil
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import org.evlanex.serial.utils.bytesArrayToHexStr
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@SuppressLint("UseKtx")
class EIDCardTwoRead : BaseIDICManager() {

    /**
     * Set true before the library's init finishes so repeated initEid calls short-circuit; the
     * InitListener then overwrites it with the real result.
     */
    private var isInit:Boolean = false

    companion object {
        /**
         * Matches a USB device by one fixed vendor and product id pair; a null device never
         * matches.
         */
        fun isEIDCardTwoDevice(device: UsbDevice?): Boolean {
            device ?: return false
            return (device.vendorId == 49686 &&
                    device.productId == 258)
        }

        fun isEIDCardTwoSAMDevice(device: UsbDevice?): Boolean {
            return false
        }
    }

    // ca硬件所需的初始化数据，需初始化时填上
    private val APP_ID = "YOUR_APP_ID"
    /**
     * Space-separated hex bytes, converted by hexStringToByteArray and passed to the builder only
     * for the SAM USB module type.
     */
    private val SAM_CODE = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"

    private var readCardManager: ReadCardOutMethod? = null

    /**
     * Parses the card's yyyyMMdd date strings in the device's default time zone; created lazily
     * and shared by the listener's three date parses.
     */
    private val mSimpleDateFormat by lazy { SimpleDateFormat("yyyyMMdd", Locale.getDefault()) }

    /**
     * Filled by startRead from the reader's device id and copied into onInitSuccess and each
     * IDCardInfo; stays empty until startRead runs.
     */
    private var samId: String = ""

    /**
     * Milliseconds within which a second read of the same ID number is ignored by the listener.
     */
    var readIdCardInterval: Int = 2000

    /**
     * Guards startRead so the device id and readCardStart are requested once per init; unInitEid
     * clears it.
     */
    private var isStartRead: Boolean = false

    /**
     * One-shot flag for onInitSuccess; unInitEid does not clear it, so a later re-init does not
     * report success again.
     */
    private var isCallbackInitSuccess = false

    private fun startRead() {
        if (isStartRead) {
            return
        }

        isStartRead = true
        // The device id is read before callbackInitSuccess so the callback receives it rather than
        // an empty string.
        samId = readCardManager?.readCardDeviceid() ?:""

        callbackInitSuccess()

        readCardManager?.readCardStart(readCardListener)
    }

    override fun initEid() {
        // An already-initialised manager only retries the success callback, which does nothing
        // once it has been delivered.
        if (isInit)
        {
            callbackInitSuccess()
            return
        }

        if (idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_TTL ||
            idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_NFC) {

            val eidCardTwoAuthorisation = EIDCardTwoAuthorisation()
            // Any state other than 1 starts the online license request; initEid is re-entered only
            // after that request succeeds and the state reads 1.
            if (eidCardTwoAuthorisation.getAuthorisedState() != 1) {
                checkAuthorisation(eidCardTwoAuthorisation)
                return
            }
        }

        // Set before building the manager so a re-entrant initEid does not build a second one
        // while init is pending.
        isInit = true
        val builder = ReadCardManager.builder(globalApplication())
            .buildOpenSound(true) //开启声音
            .buildOpenLog(true, "/sdcard/zrgkreadcardlog") //开启日志
            .buildOpenLocalCache(true) //开启本地缓存
            .buildAppId(APP_ID)
            .buildIpAndPort("yfs4.sfzydq.com", 9999)
            .buildStandbyIpAndPort("passport.sfzydq.com",18180)
            .buildResultRepeatIdCard(true) //连续读取身份证时每次都返回
            .buildPingNetHeartbeat(false, 0) //不开启网络心跳
            .buildNeedIdCardPhoto(false) //不需要身份证照片
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE) //使用本地解码
            .buildSerialPort(
                ESSerialPort.tTlPortTwo,
                115200
            )
        // Each module type selects one reader transport; a type matching none of these branches
        // keeps the builder's default read type.
        if (idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO) {
            builder.buildReadCardType(ReadCardType.USB) //选择USB二代证
        } else if (idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_SAM) { //使用sam的USB连接
            builder.buildReadCardType(ReadCardType.SAM_USB).buildSAMCode(hexStringToByteArray(SAM_CODE))
        } else if (idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_TTL) {
            builder.buildReadCardType(ReadCardType.UART_CK)
        } else if (idCardModuleType == IDCardModuleType.MODULE_TYPE_EID_TWO_NFC) {
            builder.buildReadCardType(ReadCardType.NFC)
        }

        readCardManager = builder.buildCreate()
        readCardManager!!.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                // Any code other than ININ_OK leaves isInit false, so the next initEid call
                // rebuilds the manager.
                val initSuc = code == StatusCode.ININ_OK.code
                isInit = initSuc
                // NFC modules do not start continuous reading here; each discovered tag arrives
                // through onNewIntent instead.
                if (initSuc && idCardModuleType != IDCardModuleType.MODULE_TYPE_EID_TWO_NFC) {
                    startRead()
                }
                sysPrint("EIDCardTwoNewRead init ------ $initSuc $msg")
            }
        })
    }

    private fun callbackInitSuccess(){
        val callback = this.mReadIDCardCallback

        // When no callback is registered yet the flag stays false, so a later call can still
        // deliver the success.
        if (isCallbackInitSuccess || callback == null) {
            return
        }

        callback.onInitSuccess(samId)

        isCallbackInitSuccess = true
    }

    override fun unInitEid() {

        if (!isInit)
        {
            return
        }
        // Reading is stopped before the manager is released; readCardManager keeps its reference
        // until the next initEid replaces it.
        readCardManager?.readCardStop()
        readCardManager?.readCardReleaseDestory()
        isInit = false
        isStartRead = false
    }

    override fun removeUsb(deviceRemove: UsbDevice) {
        // Only removal of the matching reader tears down the session; other USB devices are
        // ignored.
        if (isEIDCardTwoDevice(deviceRemove)) {
            unInitEid()
        }
    }

    private fun hexStringToByteArray(hexString: String): ByteArray {
        // Each space-separated token is parsed as an unsigned hex byte and narrowed to a signed
        // byte, e.g. "0A FF" gives [10, -1]; a token outside 00 to FF throws
        // NumberFormatException.
        return hexString.split(" ").map { it.toUByte(16).toByte() }.toByteArray()
    }

    /**
     * 读卡回调
     */
    private val readCardListener: ReadCardListener = object : ReadCardListener {

        // 上次读到的身份证号及读取时间，用于过滤重复读卡
        private var lastIDCardInfo: Pair<String, Long>? = null

        /**
         * 读证错误类型码
         */
        override fun onReadCardState(type: Int, msg: String?) {
            // Codes 1010 and 1022 become read failures 10 and 11 and mark a network error in
            // EidStateHelper; 1000, 1021 and 1023 are only logged, and any other code is logged as
            // an error.
            when (type) {
                1010 -> {
                    sysPrint("EIDCardTwoNewRead onReadCardState 1010 error ------type: ${type}  msg:${msg}")
                    mReadIDCardCallback?.onReadFailure(10, msg.toString())
                    EidStateHelper.networkErrorState()
                }

                1000, 1021 -> {
                    logInfo("onReadCardState ------ $type  $msg")
                }

                1022 -> {
                    sysPrint("EIDCardTwoNewRead onReadCardState 1022 error ------type: ${type}  msg:${msg}")
                    mReadIDCardCallback?.onReadFailure(11, msg.toString())
                    EidStateHelper.networkErrorState()
                }

                1023 -> {
                    logInfo("onReadCardState ------ $type  $msg")
                }

                else -> {
                    logError("onReadCardState ------ $type  $msg")
                }
            }
        }

        override fun onReadICCardSuccess(ic: String?, type: Int) {
            logInfo("icic ----- ")
            // A null IC card number is dropped without a failure callback.
            ic ?: return
            mReadICCardCallback?.onReadResult(ReadCardResult(ic))
        }

        override fun onAPDUFindCardSuccess(bytes: ByteArray?) {
            super.onAPDUFindCardSuccess(bytes)
            sysPrint("回调回调 onAPDUFindCardSuccess")

            val currentType = idCardModuleType
            // Raw frames are handled only for the TTL module; for other types the method returns
            // without restarting the read.
            if (currentType != IDCardModuleType.MODULE_TYPE_EID_TWO_TTL) {
                return
            }
            // Every exit after the type check calls readCardStart again, so reading continues
            // after a null, short or unparsable frame.
            if (bytes == null) {
                readCardManager?.readCardStart(readCardListener)
                return
            }
            // The hex text is split on spaces, so each list element is one byte in text form and
            // the list size equals the byte count.
            val cardData: String? = bytesArrayToHexStr(bytes, 0, bytes.size)
            val cardDataStr: List<String>? = cardData?.split(" ")
            val length: Int? = cardDataStr?.size
            
            if (length == null || cardDataStr == null) {
                readCardManager?.readCardStart(readCardListener)
                return
            }

            val addrType = cardDataStr.getOrNull(0)
            // Only frames whose first byte is 20 and which hold more than 8 bytes are parsed; a
            // 6-byte frame, for example, is skipped silently and reading restarts.
            if (addrType == "20" && length > 8) {

                val isSuccess = ESCardDataHandler.paramsICOrIDCard(cardDataStr, bytes) { cardNumber, byteArray, resultData ->
                        mReadICCardCallback?.onReadResult(
                            ReadCardResult(
                                cardNumber,
                                byteArray,
                                resultData
                            )
                        )
                    }
                // A parse failure reports code 20 to the IC card callback.
                if (!isSuccess) {
                    mReadICCardCallback?.onReadFailure(
                        20, "卡号解析失败"
                    )
                }
            }
            readCardManager?.readCardStart(readCardListener)
        }
        override fun onReadIDCardSuccess(idCardData: IdCardData?) {
            idCardData ?: return

            // Reads without a photo bitmap are dropped, which keeps the later non-null assertion
            // on bitmap from throwing.
            idCardData.bitmap ?: run{
                sysPrint("onReadIDCardSuccess bitmap is null !!!!")
                return
            }

            val lastIdCardInfoTmp = lastIDCardInfo

            // A repeat of the last delivered ID number is dropped within readIdCardInterval: with
            // 2000 ms, a repeat 1500 ms later is dropped and one 2500 ms later is delivered.
            // Dropped reads do not refresh the timestamp, so the window counts from the last
            // delivered read.
            if(lastIdCardInfoTmp != null && lastIdCardInfoTmp.first == idCardData.id){
                val now = SystemClock.elapsedRealtime()

                if (now - lastIdCardInfoTmp.second < readIdCardInterval) {
                    return
                }
            }

            lastIDCardInfo = idCardData.id to SystemClock.elapsedRealtime()

            val eidCardInfo = IDCardInfo("", "", idCardData.bitmap!!)
            // Foreign-resident cards join the Chinese and English names with a space and use
            // nationality; regular ID cards use name, nation and address; any other type leaves
            // these fields as constructed.
            if (idCardData.type == StatusCode.CARD_IDCARD_FOREIGN.code) {
                eidCardInfo.username = (idCardData.nameChinese.trim().toString() + " " + idCardData.nameEnglish.trim())
                eidCardInfo.nation = (idCardData.nationlity)
            } else if (idCardData.type == StatusCode.CARD_IDCARD.code) {
                eidCardInfo.username = idCardData.name
                eidCardInfo.nation = idCardData.nation
                eidCardInfo.address = idCardData.address
            }

            // A successful read clears any network error state set by onReadCardState.
            EidStateHelper.resetNetworkErrorState()
            eidCardInfo.userId = "ID000001"
            eidCardInfo.idCardNo = idCardData.id
            eidCardInfo.licenseAuthority = idCardData.issue
            eidCardInfo.sex = idCardData.sex

            // Each date defaults to -1 and is parsed in its own try block, so one malformed date
            // keeps -1 without affecting the others.
            var birthdayTime: Long = -1
            var startDateTime: Long = -1
            var endDateTime: Long = -1

            try {
                // parse returns milliseconds since the epoch, and dividing by 1000 stores seconds,
                // e.g. 1500000000000 ms becomes 1500000000.
                endDateTime = mSimpleDateFormat.parse(idCardData.endDate).time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                startDateTime = mSimpleDateFormat.parse(idCardData.startDate).time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                birthdayTime = mSimpleDateFormat.parse(idCardData.birthday).time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }

            eidCardInfo.idCardEffective = startDateTime
            eidCardInfo.idCardExpire = endDateTime
            eidCardInfo.birthday = birthdayTime
            eidCardInfo.samId = samId

            mReadIDCardCallback?.onReadResult(eidCardInfo)
        }
    }

    /**
     * Hands an intent to the reader for NFC reading; does nothing before initEid has created the
     * manager.
     */
    fun onNewIntent(intent: Intent) {
        readCardManager?.readCardStart(intent, readCardListener)
    }

    private val isCheckAuthorisation = AtomicBoolean(true)
    private fun checkAuthorisation(eidCardTwoAuthorisation: EIDCardTwoAuthorisation) {
        val context = globalApplication()

        // Without an active WiFi, cellular or Ethernet network, the stored license file is deleted
        // and failure 50 is reported at once.
        if (!isConnected(context)) {
            FileUtil.deleteFile(File(ESStoreHelper.eidTwoLicenseFilePath))
            mReadIDCardCallback?.onReadFailure(50,"network error")
            return
        }

        isCheckAuthorisation.set(true)
        // The license request runs on a new thread, so failure callbacks are invoked from that
        // thread, while the retry of initEid is posted to the main thread.
        thread {
            try {
                val ret = eidCardTwoAuthorisation.requestAuthorisation()
                val success = ret.first
                val info = ret.second
                if (!success) {
                    sysPrint(
                        "eid card two request for authorization failed " +
                                "$info ${ESFaceUtils.getESDeviceNumber(true)}"
                    )
                    mReadIDCardCallback?.onReadFailure(50,info)
                    isCheckAuthorisation.set(false)
                    return@thread
                }

                // The state is read again after the request, and only a value of 1 lets
                // initialisation continue.
                val authorisedState = eidCardTwoAuthorisation.getAuthorisedState()
                if (authorisedState != 1) {
                    sysPrint(
                        "eid card two verify for authorization failed " +
                                "$authorisedState"
                    )
                    mReadIDCardCallback?.onReadFailure(50,"authorisation failure($authorisedState) ${ESFaceUtils.getESDeviceNumber(true)}")
                    isCheckAuthorisation.set(false)
                    return@thread
                }

                isCheckAuthorisation.set(false)
                mainSafePost(SafeRunnable(object: Runnable{
                    override fun run() {
                        initEid()
                    }
                }))
            } catch (e: Exception) {
                sysPrint("eid card two checkAuthorisation failed ${Log.getStackTraceString(e)}")
                e.printStackTrace()
                mReadIDCardCallback?.onReadFailure(50,"authorisation exception(${Log.getStackTraceString(e)})")
                isCheckAuthorisation.set(false)
            }
        }
    }

    private fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        // A missing active network, or one without capabilities, counts as disconnected.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
