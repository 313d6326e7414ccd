/*
 * Reads ID cards and plain IC cards over NFC with the sunrise SRnfcCardReader. onNewIntent either
 * starts a JSON ID read or, for other tags, reports the tag UID as hex to the IC card callback.
 * The reader posts its results to a main-looper Handler, and uiHandleMessage routes them by
 * msg.what: progress logging, a JSON success handed to a single-thread executor for
 * parseIDCardData, code 52 starting a read, and anything else turned into a failure by
 * parseMessage. initEid must run first so the SDK credentials and the executor exist; unInitEid
 * shuts the executor down.
 */
package com.zenretra.facesdk.icidconnection.nfc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idcard.IReadIDCardCallback
import com.zenretra.facesdk.icidconnection.idic.BaseIDICManager
import com.zenretra.facesdk.utils.DataConverterUtils
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import sunrise.api.CommonUtil
import sunrise.api.ReaderType
import sunrise.nfc.SRnfcCardReader

/*
 * Support NFC reading  兼容新的模块 SRnfcCardReader
 */
class NFCHelperTwo : BaseIDICManager() {

    private var isInit = false

    /**
     * SimpleDateFormat is not thread-safe; this instance is only used on the single executor
     * thread.
     */
    private val mSimpleDateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    private var mSingleThread: ExecutorService? = null

    /**
     * Bound to the main looper, so every reader callback and uiHandleMessage run on the UI thread.
     */
    private val mMainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            uiHandleMessage(msg)
        }
    }
    private fun uiHandleMessage(msg: Message) {
        when (msg.what) {
            10001 -> {
                logInfo("身份证读取进度：${msg.obj}")
            }
            0 -> {
                handleSuccessMsg(msg)
            }
            52 -> {
                logInfo("身份证读取：NFC 返回调用")
                // Each read started from code 52 gets a fresh uppercase UUID as its business
                // serial.
                CommonUtil.getInstance().setBusiSerial(UUID.randomUUID().toString().uppercase(Locale.getDefault()))
                // A negative hasTag stops with a prompt to place the card; any value other than 1
                // reads at once without looking at msg.obj; only 1 first checks that msg.obj is a
                // usable Tag.
                if (hasTag < 0) {
                    logError("请放置身份证")
                    return
                } else if (hasTag != 1) {
                    mNFCReaderHelper.readIDCardByJson()
                    return
                }

                if (mNFCReaderHelper.isNFC(msg.obj as Tag)) {
                    mNFCReaderHelper.readIDCardByJson()
                } else {
                    hasTag = 0
                    logError("返回的Tag不可用")
                }
            }
            else -> {
                // Every code not handled above is treated as a failure.
                parseMessage(mReadIDCardCallback, msg)
            }
        }
    }

    private var hasTag = 0

    private fun handleSuccessMsg(message: Message) {
        logInfo("身份证读取成功:${message.obj}")
        val json = message.obj
        if (json is String) {
            // Photo decoding and parsing run off the UI thread, and the callback fires on the
            // executor thread. If initEid has not run or unInit has cleared the executor, the
            // result is silently dropped, and a null parse result gives no callback at all.
            mSingleThread?.execute {
                parseIDCardData(json, mSimpleDateFormat)?.let {
                    mReadIDCardCallback?.onReadResult(it)
                }
            }
        } else {
            logError("handleSuccessMsg obj 为 null")
        }
    }


    /**
     * Created on first use, with the application context and the main handler as the channel for
     * results.
     */
    private val mNFCReaderHelper: SRnfcCardReader by lazy {
        SRnfcCardReader(mMainHandler, globalApplication().applicationContext)
    }

    private fun init() {
        if (isInit) return
        isInit = true

        CommonUtil.getInstance().setAppKey(APP_KEY);
        CommonUtil.getInstance().setAppSecret(APP_SECRET);

        CommonUtil.getInstance().setPassword(APP_PASSWORD);
        // The reader type is switched to NFC only when the SDK currently reports OTG; any other
        // type is left as it is.
        if (CommonUtil.getInstance().getReaderType() === ReaderType.OTG) {
            CommonUtil.getInstance().initReaderType(ReaderType.NFC); // 初始化阅读器，该设备为NFC阅读器，请勿传入OTG类型
        }

        CommonUtil.getInstance().setIsDecryptPhoto(false); // 是否解密照片


        // Each init creates a new executor, because unInit shuts the previous one down and clears
        // it.
        mSingleThread = Executors.newSingleThreadExecutor()
        logInfo("身份证模块初始化 ---------")
    }

    private fun unInit() {
        // Discards queued parses, so a card read just before this gives no result.
        mSingleThread?.shutdownNow()
        mSingleThread = null
        isInit = false
    }

    override fun initEid() {
        init()
    }

    override fun unInitEid() {
        unInit()
    }

    fun onNewIntent(intent: Intent) {
        // While mReadType is -1, incoming NFC intents are ignored.
        if (mReadType == -1) return
        if (mNFCReaderHelper.isNFC(intent)) {
            mNFCReaderHelper.readIDCardByJson()
            return
        }
        // A tag the ID reader does not accept is reported only by its UID, as hex text together
        // with the raw bytes.
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        tag?.let {
            val cardNumber = DataConverterUtils.binaryToHex(it.id)
            mReadICCardCallback?.onReadResult(ReadCardResult( cardNumber, it.id))
        }
    }

    companion object {
        const val APP_KEY = "YOUR_APP_KEY";
        const val APP_SECRET = "YOUR_APP_SECRET";
        const val APP_PASSWORD = "YOUR_APP_PASSWORD";

        /**
         * Returns null when any required field is missing; dates are optional and fall back to -1.
         * Case by idType: "I" needs nation and leaves address and deputy empty, "J" also needs
         * address, and anything else also needs "dn" as the deputy number.
         */
        fun parseIDCardData(data:String,simpleDateFormat:SimpleDateFormat):IDCardInfo?{
            var name: String //姓名
            var gender:String //性别
            var nation:String //民族
            var address:String //地址
            var birthday:Long //生日
            var idCardNo:String //身份证号
            var issuingAuthority:String //颁发机构
            var effectiveBegin:Long //有效期起始
            var effectiveOver:Long //有效期结束
            var deputy:String // 副卡证件号
            var photo:Bitmap //图片

            val rootJSObj: JSONObject
            try {
                rootJSObj = JSONObject(data)

                // A missing idType becomes "", which selects the stricter else branch.
                val idType = try {
                    rootJSObj.getString("idType")
                }catch (e:Exception) {""}

                if ("I" == idType) {
                    deputy = ""
                    address = ""
                    nation = rootJSObj.getString("nation")
                }else if ("J" == idType) {
                    deputy = ""
                    address = rootJSObj.getString("address")
                    nation = rootJSObj.getString("nation")
                }else {
                    address = rootJSObj.getString("address")
                    nation = rootJSObj.getString("nation")
                    deputy = rootJSObj.getString("dn")
                }
                // -1 marks a date that is absent or can't be parsed; each date is parsed in its
                // own try, so one bad date does not reject the card.
                effectiveOver = -1L
                effectiveBegin = -1L
                birthday = -1L

                try {
                    // For example "20301231" parses to midnight of that day in the device time
                    // zone, and dividing by 1000 turns milliseconds into epoch seconds.
                    effectiveOver = simpleDateFormat.parse(rootJSObj.getString("expireDate")).time / 1000
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
                sysPrint("NFCHelperTwo Abnormal parsing of ID card data")
                e.printStackTrace()
                return null
            }

            // Photo, name, gender, idNum and issueOrg are required here; any of them missing makes
            // the whole result null.
            try {
                try {
                    effectiveBegin = simpleDateFormat.parse(rootJSObj.getString("effectDate")).time / 1000
                } catch (e: Exception) {
                }
                try {
                    birthday = simpleDateFormat.parse(rootJSObj.getString("birthday")).time / 1000
                } catch (e: Exception) {
                }
                photo = rootJSObj.getString("photo").let {
                    val decoded = Base64.decode(it, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                }

                // 非空字段
                name = rootJSObj.getString("name")
                gender = rootJSObj.getString("gender")
                idCardNo = rootJSObj.getString("idNum")
                issuingAuthority = rootJSObj.getString("issueOrg")

                // 身份证
                return IDCardInfo(
                    name,
                    "ID000001",
                    photo,
                    gender,
                    nation,
                    address,
                    birthday,
                    idCardNo,
                    issuingAuthority,
                    effectiveBegin,
                    effectiveOver,
                    deputy
                )
            } catch (e: Exception) {
                sysPrint("NFCHelperTwo Abnormal parsing of ID card data")
                e.printStackTrace()
                return null
            }
        }

        /**
         * Maps a failure message to onReadFailure. Code 6 becomes 20, code 2 keeps 2, and for any
         * other code a String obj containing "网络" gives 10, one containing "重启" gives 30, and
         * otherwise msg.what is kept. The detail is the original obj when it is a String, else
         * "Abnormal reading of ID card"; for example what=7 with an obj containing "重启" calls
         * onReadFailure(30, obj).
         */
        fun parseMessage(callback: IReadIDCardCallback?, msg: Message) {
            var errorType = msg.what
            val obj = msg.obj
            when(msg.what) {
                6 -> {
                    msg.obj = "Unauthorized ID card"
                    errorType = 20
                }
                2 -> {
                    msg.obj = "${msg.obj},Please check the incoming access info"
                }
                else -> {
                    if (obj is String) {
                        if (obj.contains("网络")) {
                            errorType = 10
                        }else if (obj.contains("重启")) {
                            errorType = 30
                        }
                    }
                }
            }

            val detail = if (obj != null && obj is String) obj
            else "Abnormal reading of ID card"

            sysPrint("parseMessage Abnormal reading of ID card ----- ${obj}")
            callback?.onReadFailure(errorType, detail)
        }
    }
}
