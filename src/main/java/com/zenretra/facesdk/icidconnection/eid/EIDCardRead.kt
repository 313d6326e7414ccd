/*
 * Reads identity cards and RF card numbers through LorveViaSdk2UtilNew and turns its callbacks
 * into IDCardInfo and ReadCardResult reports for mReadIDCardCallback and mReadICCardCallback.
 * initEid creates the helper and starts it with mUserCheckCardCB, and from then on the SDK drives
 * everything by calling onStatus, onNotify and onFind. onStatus type 3 captures the SAM id that
 * onFind stamps into each result. onNotify records card leave, RF card kind and timing, which
 * onFind and the card-number debounce read. Network errors rebuild the helper through reInitEid,
 * and unInitEid releases it.
 */
package com.zenretra.facesdk.icidconnection.eid

import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.os.SystemClock
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.defaultPost
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.helper.EidStateHelper
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.idcard.IDCardInfo
import com.zenretra.facesdk.icidconnection.idic.BaseIDICManager
import com.zenretra.facesdk.utils.log.sysPrint
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class EIDCardRead : BaseIDICManager() {
    /**
     * Parses the card's yyyyMMdd date strings in the default locale and time zone. It is created
     * on first use in onFind.
     */
    private val mSimpleDateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat(
            "yyyyMMdd",
            Locale.getDefault()
        )
    }
    /**
     * Null before initEid and after release. While it is non-null, initEid does nothing.
     */
    private var mEidSdkUtil: LorveViaSdk2UtilNew? = null
    /**
     * Empty until status 3 arrives, then copied into every IDCardInfo.
     */
    private var mSamID = ""
    /**
     * Starts true, becomes false on each delivered result and true again on leave notification
     * type 0. onFind uses it to widen the duplicate window.
     */
    private var isLeave = true
    /**
     * Set only by notify type 5. Card numbers from type 6 are passed on only while it is true.
     */
    private var isFindACard = false
    private var mLastSuccessTime: Long = 0

    /**
     * Holds the last status type and when it arrived. The Int.MAX_VALUE/0 start never matches, so
     * the first status is always handled.
     */
    private var mStateInfo: Pair<Int, Long> = Pair(Int.MAX_VALUE, 0)

    private var mFindTime: Long = 0
    private var mReqIDTime: Long = 0
    private var mSuccessTime: Long = 0
    /**
     * elapsedRealtime of the last accepted card number, or 0 before any.
     */
    private var mTime: Long = 0

    companion object {
        /**
         * A null device never matches, and neither does any device outside this one vendor/product
         * id pair.
         */
        fun isEidDevice(device: UsbDevice?): Boolean {
            return device != null && device.vendorId == 1155 && device.productId == 59398
        }
    }

    override fun initEid() {
        sysPrint("EIDCardRead initEid")
        if (mEidSdkUtil != null) {
            return
        }

        mEidSdkUtil = LorveViaSdk2UtilNew()
        startConnectDevice()
    }

    override fun unInitEid() {
        defaultPost {
            release()
        }
    }

    private fun release() {
        sysPrint("EIDCardRead release eid")
        mEidSdkUtil?.release()
        mEidSdkUtil = null
    }

    internal fun reInitEid() {
        // Release clears mEidSdkUtil, so the guard in initEid lets the helper be rebuilt. The
        // calling thread blocks for one second in between.
        release()
        Thread.sleep(1000)
        initEid()
    }

    private fun startConnectDevice() {
        // Registers mUserCheckCardCB, through which all later state changes in this class arrive.
        mEidSdkUtil?.start(globalApplication(), mUserCheckCardCB)
    }

    private val mUserCheckCardCB: UserCheckCardCB = object : UserCheckCardCB {

        /**
         * 1，请求成功后回调;
         * 2，最后一个jsonobject为解析后的身份信息参数，bitmap为返回的照片信息
         */
        override fun onFind(lastUuid: String?, info: JSONObject?, img: Bitmap?) {
            if (info == null || img == null) {
                onLog(
                    "读到身份证了，信息错误 ${info == null}" +
                            "  ${img == null}"
                )
                return
            }
            // With mReadType 0, ID results are dropped, while type 6 card numbers still pass.
            if (mReadType == 0) return
            // A result is dropped if it falls inside the 800 ms window after the last delivered
            // one, as judged by isIntervalTimePeriod. Without a leave in between, the window is
            // 2000 ms. Example: success at t=0, next read at t=1500 is dropped, but if a leave
            // came first it is delivered.
            if (mLastSuccessTime.isIntervalTimePeriod(800)) {
                onLog("重复成功 --- ")
                return
            }
            if (!isLeave && mLastSuccessTime.isIntervalTimePeriod(2000)) {
                return
            }
            isLeave = false
            mLastSuccessTime = System.currentTimeMillis()
            // The fields come from fixed JSON keys. getString throws if a key is missing, which
            // ends onFind before anything is reported.
            val idCardInfo = IDCardInfo("", "", img)
            idCardInfo.userId = "ID000001"
            idCardInfo.username = info.getString("name")
            idCardInfo.idCardNo = info.getString("idnum")
            idCardInfo.nation = info.getString("nation")
            idCardInfo.address = (info.getString("address"))
            idCardInfo.licenseAuthority = info.getString("signingOrganization")
            idCardInfo.sex = info.getString("sex")

            // Each date defaults to -1 and is parsed on its own, so one bad date leaves only that
            // field at -1. Values are epoch seconds for midnight of that day, because time/1000
            // drops the milliseconds.
            var idValidEnd: Long = -1
            var idValidStart: Long = -1
            var birthday: Long = -1
            try {
                idValidEnd = mSimpleDateFormat.parse(info.getString("endTime"))!!.time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                idValidStart = mSimpleDateFormat.parse(info.getString("beginTime"))!!.time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                birthday = mSimpleDateFormat.parse(info.getString("birthDate"))!!.time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
            }
            idCardInfo.idCardEffective = idValidStart
            idCardInfo.idCardExpire = idValidEnd
            idCardInfo.birthday = birthday
            idCardInfo.samId = mSamID
            mReadIDCardCallback?.onReadResult(idCardInfo)
        }

        override fun onLeave() {
            onLog("卡片离开", false)
        }

        override fun onError(msg: String?) {
            onLog(msg)
        }

        override fun onLog(msg: String?) {
            onLog(msg, true)
        }

        override fun onLog(msg: String?, isPrint: Boolean?) {
            if (isPrint == true) {
                sysPrint("EIDCardRead EID日志：$msg")
            }
        }

        /**
         * sdk状态回调
         * @param type 0:sdk在停止 1:sdk正在停止 2:sdk正在启动  3:初始化成功
         */
        override fun onStatus(type: Int) {
            // A repeat of the same status inside the 60000 ms window is dropped, so a repeated 3
            // does not fire onInitSuccess again.
            if (mStateInfo.first == type &&
                mStateInfo.second > 0 &&
                mStateInfo.second.isIntervalTimePeriod(60000)) {
                onLog("onStatus: $type 重复", false)
                return
            }
            mStateInfo = Pair(type, System.currentTimeMillis())

            when (type) {
                0 -> onLog("onStatus: ES_IDCARD_STOP")
                1 -> onLog("onStatus: ES_IDCARD_STOPPING")
                2 -> onLog("onStatus: ES_IDCARD_STARTING")
                3 -> {
                    // Falls back to an empty SAM id if the helper is already gone.
                    mSamID = mEidSdkUtil?.samidToStr ?: ""
                    mReadIDCardCallback?.onInitSuccess(mSamID)
                    sysPrint("EIDCardRead onStatus id eid: $mSamID")
                    onLog("onStatus: ES_IDCARD_RUNNING")
                }
                -2 -> onLog("onStatus: ES_IDCARD_ERROR_IO")
                4 -> onLog("onStatus: ES_IDCARD_PAUSE")
                -1 -> onLog("onStatus: ES_IDCARD_ERROR")
                else -> onLog("onStatus: ES_IDCARD_ERROR: Unknow")
            }
        }

        /**
         * 事件回调
         * @param type: 0:卡片离开 1:正在寻卡,msg = 身份证/电子身份证  2:读卡成功
         * 3:证件信息获取中 4:UUID 5:寻到射频卡 msg = A 为A卡  6:读到卡号
         * 负数为异常
         */
        override fun onNotify(type: Int, msg: String?) {
            when (type) {
                0 -> { // ESIDCARD_NOTIFY_LEAVE
                    onLog("ESIDCARD_NOTIFY_LEAVE", false)
                    isLeave = true
                }
                5 -> { // ESIDCARD_NOTIFY_FIND_RF
                    // Only an exact "A" sets the flag. Any other kind, null included, clears it.
                    isFindACard = msg == "A"
                    onLog("ESIDCARD_NOTIFY_FIND_RF: ${msg}卡", false)
                }

                1 -> { // ESIDCARD_NOTIFY_FIND
                    mFindTime = System.currentTimeMillis()
                    // Starting an ID-card search cancels any card number still pending in
                    // mReadCardNumberRunnable, so that number is never reported.
                    defaultRemoveCallback(mReadCardNumberRunnable)
                    val str = msg!!
                    // A first byte of 0x41 ('A') selects the electronic-ID message.
                    when (str.toByteArray()[0]) {
                        0x41.toByte() -> onLog("ESIDCARD_NOTIFY_FIND: 电子EID 电子身份证读取中... ")
                        else -> onLog("ESIDCARD_NOTIFY_FIND: 实体身份证读取中...")
                    }
                }
                3 -> { // ESIDCARD_NOTIFY_REQID
                    mReqIDTime = System.currentTimeMillis()
                    onLog("ESIDCARD_NOTIFY_REQID: 证件信息获取中... $msg")
                }
                4 -> { //msg: uuid
                    onLog("ESIDCARD_NOTIFY_UUID: $msg")
                }
                2 -> { // ESIDCARD_NOTIFY_SUCCESS
                    mSuccessTime = System.currentTimeMillis()
                    // A successful read resets the network error state that case -4 builds up.
                    EidStateHelper.resetNetworkErrorState()
                    onLog("ESIDCARD_NOTIFY_SUCCESS: Card reading successful")
                }

                -1 -> { // 其他异常，一般为硬件io通信异常
                    onLog("ESIDCARD_NOTIFY_ERROR：Other anomalies, usually hardware IO communication abnormalities")
                }
                -2 -> {
                    onLog("ESIDCARD_NOTIFY_ERROR_REQUEST：Abnormal request/decryption of ID information")
                }
                -4 -> {
                    sysPrint("EIDCardRead EID ESIDCARD_NOTIFY_ERROR_SOCKET：Network communication abnormality")
                    // Reports failure code 10, then hands reInitEid to
                    // EidStateHelper.networkErrorState, which decides whether and when it runs.
                    mReadIDCardCallback?.onReadFailure(
                        10,
                        "ESIDCARD_NOTIFY_ERROR_SOCKET：网络通信异常"
                    )
                    onLog("ESIDCARD_NOTIFY_ERROR_SOCKET：Network communication abnormality")
                    EidStateHelper.networkErrorState {
                        reInitEid()
                    }
                }
                -3 -> {
                    onLog("ESIDCARD_NOTIFY_ERROR_READ：Abnormal RF card reading")
                }
                6 -> {
                    if (!msg.isNullOrEmpty() && msg.isNotEmpty()) {
                        // Debounce: a number is accepted only for an "A" card, read type 0 or 2,
                        // and more than 500 ms after the last accepted one. Example: UID read at
                        // t=0 is stored and reported at t=500. The same UID at t=300 is ignored.
                        if (isFindACard && (mReadType == 0 || mReadType == 2) && (mTime == 0L || (SystemClock.elapsedRealtime() - mTime) > 500)) { //刷两次比较合理 第一次刷和第二次刷的时间间隔要>500毫秒 这个值可调
                            // A number that is already pending is not posted again, so one read
                            // gives one report.
                            if (mTemporaryCardNumber != msg) {
                                mTemporaryCardNumber = msg //保存第一次刷的值
                                mTime = SystemClock.elapsedRealtime() //保存第一次刷的时间
                                defaultPostDelayed(500, mReadCardNumberRunnable)
                            }
                        }
                        onLog("UID:$msg")
                    }
                }
                else -> {}
            }
        }
    }

    private var mTemporaryCardNumber = ""
    /**
     * Runs 500 ms after acceptance, reports the pending number and clears it, so the next swipe of
     * the same card counts as new.
     */
    private var mReadCardNumberRunnable = Runnable {
        if (mTemporaryCardNumber.isNotEmpty()) {
            mReadICCardCallback?.onReadResult(ReadCardResult(mTemporaryCardNumber))
            mTemporaryCardNumber = ""
        }
    }

    /**
     * Lets outside code trigger the same rebuild path as notification -4, without reporting a
     * failure.
     */
    fun errorSocket() {
        EidStateHelper.networkErrorState {
            reInitEid()
        }
    }
}
