/*
 * Reads NFC cards on Android and routes each tag by its technology list. NfcB tags use a
 * server-assisted flow: card APDU replies are relayed over CardSocketClient and server replies are
 * passed back to the card. IsoDep tags are offered in turn to each enabled card type, and other
 * tags report their own ID. init checks the adapter and device ID and stores the server and
 * identity settings. For NfcB, readCard resets state and calls startCardPolling(false), which
 * reads the UID on the executor and connects the socket with this object as listener;
 * decodeDnData, onSocketData, onAuthResponse and onNfcReadMsg carry the exchange on. Most local or
 * transient server failures call startCardPolling(true), which reuses the UID and counts retries.
 * The executor task, the socket callbacks and the tag-loss listener all share state: finished,
 * localReadOk, retryCount, the sector buffers and cachedIdCard.
 */
package nfc.card.reader

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.SystemClock
import android.text.TextUtils
import cardreader.core.reader.BaseCardReader
import cardreader.core.reader.ReadCardManager2
import cardreader.core.reader.nfc.card.CmccSimReader
import cardreader.core.reader.nfc.card.LctCardReader
import cardreader.core.reader.nfc.card.SbCardReader
import cardreader.core.socket.CardSocketHolder
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.enums.StatusCode.FIND_CARD_FAIL
import com.vallerex.enums.StatusCode.FIND_CARD_START
import com.vallerex.enums.StatusCode.FIND_CARD_SUCCESS
import com.vallerex.enums.StatusCode.ININ_FAILE
import com.vallerex.enums.StatusCode.ININ_OK
import com.vallerex.enums.StatusCode.READCARD_FAILE
import com.vallerex.enums.StatusCode.READCARD_READING
import com.vallerex.enums.StatusCode.READCARD_START
import com.vallerex.enums.StatusCode.READCARD_SUCCESS
import com.vallerex.enums.StatusCode.READ_UID_FAILE
import com.vallerex.enums.StatusCode.UNKONW_ERROR
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The class is the SocketDataListener passed to CardSocketClient.connect, so server replies for
 * the NfcB flow arrive in onSocketData.
 */
class NfcCardReader : BaseCardReader(), SocketDataListener {


    init {
        // The global read type is set to NFC when the instance is constructed, before init is
        // called.
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    /**
     * init stops at the first failed check and reports ININ_FAILE: no adapter, adapter off, or an
     * empty device ID. Otherwise it stores the settings and reports ININ_OK.
     */
    override fun init(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        // The pair holds the pass flag and the message passed to the listener on failure.
        val resultPair = if (nfcAdapter == null) {
            Pair(false, "请确认设备是否支持NFC功能")
        } else if (!nfcAdapter.isEnabled) {
            Pair(false, "设备NFC功能未开启")
        } else {
            Pair(true, "")
        }
        if (!resultPair.first) {
            initListener.onResponse(ININ_FAILE.code, resultPair.second)
            return
        }

        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            initListener.onResponse(ININ_FAILE.code, "设备ID为空")
            return
        }
        // The server address is replaced only when both values are given, so a call with "" and 0
        // keeps the address already stored.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.setServiceIp(ip)
            SpManager.setServicePort(port)
        }
        // A token saved earlier is cleared on every successful init.
        SpManager.setToken("")

        // The appid, the literal nfc and the device ID are joined with ampersands, so appid "a1"
        // and device "d9" give "a1&nfc&d9". The value is kept in both Constant and SpManager.
        Constant.SNH = "${appid}&nfc&${deviceId}"
        SpManager.setSNH(Constant.SNH)
        SpManager.setAppid(appid)
        SpManager.setDeviceId(deviceId)

        initListener.onResponse(ININ_OK.code)
    }


    override fun readCardStop() {
    }

    /**
     * Handles the server's first reply. The payload goes to the card, the card's
     * internal-authentication data is fetched, and both go back to the server as type 1; the reply
     * keyed "BBB2" is then requested.
     */
    override fun onSocketData(repSocketData: RepSocketData?) {
        LogUtils.i(logTag, "当前解码进度===========================2===========================")
        try {
            val socketData = repSocketData?.data
            // 去掉前3字节和末尾1字节
            val from: ByteArray = socketData!!.copyOfRange(3, socketData.size - 1)
            val externalAuthenticData = PassportApduCommands.apdu.transceive(from)  //外部认证返回数据
            if (externalAuthenticData == null) {
                notifyState(
                    READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                // A retry skips the UID read and goes straight back to the cache check and a new
                // socket connection.
                startCardPolling(true)
                return
            }
            val internalAuthenticData = PassportApduCommands.apdu.transceive(NFcCmd.CMD_InternalAuthentic) //内部认证数据
            if (internalAuthenticData == null) {
                notifyState(
                    READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                startCardPolling(true)
                return
            }
            // The payload is two zero bytes, then the whole external reply, then the first 8
            // internal bytes; a 2-byte external reply gives 2 + 2 + 8 = 12 bytes. An internal
            // reply shorter than 8 bytes throws and is retried through the catch.
            val dnData =
                byteArrayOf(0x00, 0x00) + externalAuthenticData + internalAuthenticData!!.copyOfRange(
                    0,
                    8
                )
            // decodeDnData builds its request with -1 here instead of 1.
            val hexDnData = ReadCardUtils.socketCmd(1, dnData)
            CardSocketHolder.CardSocketClient.sendCmd(hexDnData!!)
            val repSocketData2 = CardSocketHolder.CardSocketClient.waitResponse("BBB2")
            if (repSocketData2 == null) {
                notifyState(READCARD_READING.code, "服务器解码失败2，重试中")
                startCardPolling(true)
                return
            }
            // Token-expired, busy and timeout messages count as transient and are retried, still
            // limited by retryCount. Any other server error closes the socket and ends the read.
            if (!repSocketData2.success) {
                if (isTokenExpired(repSocketData2.msg) || isBusy(repSocketData2.msg) || isOutTime(
                        repSocketData2.msg
                    )
                ) {
                    startCardPolling(true)
                } else {
                    CardSocketHolder.CardSocketClient.close()
                    notifyState(READCARD_FAILE.code, "读卡失败，" + repSocketData2.msg)
                }
                return
            }
            // Success continues the chain with the server's second reply.
            onAuthResponse(repSocketData2)
        } catch (throwable: Exception) {
            LogUtils.e(logTag, "---------------------------服务器解码异常:2" + throwable.message)
            notifyState(READCARD_READING.code, "服务器 解码异常，重试中")
            startCardPolling(true)
        }
    }

    /**
     * Each call first cancels any unfinished earlier task and closes the socket, so every attempt
     * starts on a fresh connection. With retry false it also resets the message and timer, and the
     * task reads the card UID first. With retry true the task goes straight to the cache check and
     * retry count.
     */
    override fun startCardPolling(retry: Boolean) {
        pollingFuture?.takeIf { !it.isDone }?.cancel(true)
        CardSocketHolder.CardSocketClient.close()
        // finished, set by a cache hit or by the tag-loss listener, stops any further polling.
        if (finished) return

        if (!retry) {
            notifyMessage("")
            // startTime is reset only on a fresh poll, so the distime reported later includes
            // every retry.
            startTime = SystemClock.elapsedRealtime()
        }
        pollingFuture = executor.submit(Runnable {
            try {
                // Sector buffers are cleared only for a fresh poll, so sectors already read
                // survive a retry.
                if (!retry) {
                    //开始找卡
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                    notifyState(FIND_CARD_START.code, FIND_CARD_START.msg)
                    // Any NfcB handle left from an earlier tag is closed before it is replaced;
                    // errors from close are ignored.
                    try {
                        PassportApduCommands.nfcB?.close()
                    } catch (e: Exception) {
                    }
                    // A null tag leaves uuidData null, which ends the read as a UID failure
                    // without a retry.
                    val tag = cardIntent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    val uuidData = if (tag == null) {
                        LogUtils.i("NfcManager", "writeFirstMsg tag == null")
                        null
                    } else {
                        // The handle is stored on PassportApduCommands before the UID command goes
                        // through its apdu helper, which the later transceive calls in this class
                        // use without a tag argument.
                        PassportApduCommands.nfcB = NfcB.get(tag)
                        PassportApduCommands.apdu.transceive(NFcCmd.CMD_READ_UUID)
                    }
                    if (uuidData == null) {
                        notifyState(FIND_CARD_FAIL.code, FIND_CARD_FAIL.msg)
                        CardSocketHolder.CardSocketClient.close()
                        notifyState(
                            READCARD_FAILE.code,
                            READ_UID_FAILE.msg + READ_UID_FAILE.code
                        )
                        return@Runnable
                    }
                    notifyState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                    //获取到uid 这是设置 uuid
                    setUuid(BytesUtils.bytesToHexString(uuidData))
                    LogUtils.i(logTag, "uuidData： $cardUuid")
                    notifyState(READCARD_START.code, "读卡中...")
                }
                // On a cache hit the read finishes at once: distime is stamped, success is
                // reported, message 1001 goes to handler, and finished blocks later retries.
                if (Constant.isOpenLocalCache) {
                    if (cachedIdCard?.uuid == cardUuid) {
                        cachedIdCard?.distime = SystemClock.elapsedRealtime() - startTime
                        notifyState(READCARD_SUCCESS.code, READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(1001)
                        finished = true
                        return@Runnable
                    }
                }
                cachedIdCard = null
                // readCard resets retryCount to 0 and it rises before each connect. Counts 0 to 3
                // connect, four attempts in all, and the fifth call fails.
                if (retryCount > 3) {
                    LogUtils.e(logTag, "任务失败")
                    CardSocketHolder.CardSocketClient.close()
                    notifyState(READCARD_FAILE.code, READCARD_FAILE.msg)
                    return@Runnable
                }
                retryCount++
                LogUtils.i(logTag, "socket开启")
                CardSocketHolder.CardSocketClient.connect(this@NfcCardReader)
            } catch (e: java.lang.Exception) {
                // An exception inside the task ends the read with READCARD_FAILE and no retry.
                notifyState(READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })

    }


    /**
     * The intent goes to ReadCardManager2 first, then routing follows a fixed order. NfcB starts
     * the server flow. IsoDep tries each enabled type and returns at the first that takes the
     * card. Any tag without NfcB that is still unhandled reports its ID as CARD_IC.
     */
    override fun readCard(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        try {

            ReadCardManager2.readCard(context, intent, readCardListener)
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val techList = tag?.techList
            val techListJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
            LogUtils.i(logTag, "NFC标签： $techListJson")



            // The listener is set before routing. Errors containing "tag was lost" or "is out of
            // date", in any case, end the read: finished is set, localReadOk is cleared, the
            // socket is closed, failure is reported and the task is cancelled. Other errors are
            // only logged.
            PassportApduCommands.errorListener = object : NFCErrorListener {
                override fun onError(error: String) {
                    LogUtils.e(logTag, "NFC错误： $error")
                    val errorLow = error.lowercase(Locale.ROOT)
                    if (errorLow.contains("tag was lost") || errorLow.contains("is out of date")) {
                        finished = true
                        localReadOk = false
                        CardSocketHolder.CardSocketClient.close()
                        notifyState(READCARD_FAILE.code, READCARD_FAILE.msg)
                        pollingFuture?.takeIf { !it.isDone }?.cancel(true)
                    }
                }
            }

            // The listener and intent are kept for the executor task, which reads the tag from
            // cardIntent.
            if (techList?.contains(NfcB::class.java.name) == true) {
                this.cardListener = readCardListener
                this.cardIntent = intent
                //开启任务读卡
                LogUtils.isLogToFile(SpManager.isLogSaveFile(), context)
                try {
                    finished = false
                    pollCount = 0
                    LogUtils.i(logTag, "开启任务")
                    if (finished) return
                    // dnResult, retryCount, the message and the UID are cleared so nothing from a
                    // previous card carries into this read.
                    dnResult = ""
                    retryCount = 0
                    notifyMessage("")
                    setUuid("")
                    startCardPolling(false)
                } catch (e: Exception) {
                    CardSocketHolder.CardSocketClient.close()
                    notifyState(
                        READCARD_FAILE.code,
                        UNKONW_ERROR.msg + UNKONW_ERROR.code
                    )
                }
                return
            }
            if (techList?.contains(IsoDep::class.java.name) == true) {

                val isoDep = IsoDep.get(tag)
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                    // A true result from read ends readCard. False falls through to the next
                    // enabled card type on the same isoDep.
                    if (LctCardReader.reader.read(
                            isoDep,
                            readCardListener
                        )
                    ) return
                }

                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                    if (SbCardReader.sbReader.read(
                            isoDep,
                            readCardListener
                        )
                    ) return
                }

                //SIM
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)) {
                    // The SIM path sends a fixed command and continues only if
                    // CmccSimReader.isSelectOk accepts the reply. Connect or transceive errors
                    // leave isOKCOS false, so the bank check runs next.
                    var isOKCOS = false
                    val hexString = BytesUtils.hexStringToBytes("00A4040010D15600010180000000000004B0015200")
                    try {
                        if (!isoDep.isConnected) {
                            isoDep.connect()
                        }
                        val transceive: ByteArray? = isoDep.transceive(hexString)
                        isOKCOS = CmccSimReader.isSelectOk(transceive)
                    } catch (e: Exception) {

                    }
                    if (isOKCOS) {
                        if (isoDep != null) {
                            try {
                                if (!isoDep.isConnected) {
                                    isoDep.connect()
                                }
                                // Card info and SEID are read over one connection. An empty array
                                // becomes an empty string in the JSON and anything else becomes
                                // hex, so an empty seid gives "seid":"".
                                val cardInfo: ByteArray = CmccSimReader.readCardInfo(isoDep)
                                val seid: ByteArray = CmccSimReader.readSeid(isoDep)

                                val jsonObject = JSONObject();
                                if(cardInfo?.size==0){
                                    jsonObject.put("cardInfo","")
                                }else{
                                    jsonObject.put("cardInfo", BytesUtils.bytesToHex(cardInfo))
                                }

                                if(seid?.size==0){
                                    jsonObject.put("seid","")
                                }else{
                                    jsonObject.put("seid", BytesUtils.bytesToHex(seid))
                                }

                                val result = jsonObject.toString();
                                val resultMessage = "读卡结果: $result"
                                readCardListener.onReadICCardSuccess(result, StatusCode.CARD_CMCC_SIM.code)

                            } catch (e: Exception) {
                                val result = "Error communicating with card: ${e.message}"
                                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                            } finally {
                                // 确保在读取成功或失败后断开连接
                                try {
                                    // The connection is closed after the SIM read, whether it
                                    // succeeded or failed.
                                    isoDep.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }else{
                            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                        }
                        return
                    }
                }
                //银行卡
                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)) {
                    val pbocUtil = PBOCUtil(isoDep)
                    // A non-negative result from pbocAppSelect selects the bank path; otherwise
                    // isoDep is closed below.
                    if (pbocUtil.pbocAppSelect() >= 0) {
                        // readCard returns right after launching, so the listener is called later
                        // from the coroutine.
                        RxLifeScope().launch {
                            val cardTradeInfo = withContext(Dispatchers.IO) {
                                val certificateNumResult =
                                    pbocUtil.pbocCertificateNum() as MutableMap<Any, Any>
                                // The map from pbocCertificateNum is cast to a mutable map so the
                                // transaction details can be added under "transDetail".
                                certificateNumResult.put(
                                    "transDetail",
                                    pbocUtil.pbocGetTransDetail()
                                )
                                try {
                                    JsonUtils.gson.toJson(certificateNumResult)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                                    ""
                                }
                            }
                            // A blank string, which is what a Gson failure above yields, is
                            // reported as a read failure.
                            if (cardTradeInfo.isNotBlank()) {
                                readCardListener.onReadCardState(
                                    READCARD_SUCCESS.code,
                                    READCARD_SUCCESS.msg
                                )
                                readCardListener.onReadICCardSuccess(
                                    cardTradeInfo,
                                    StatusCode.CARD_BANK.code
                                )
                            } else {
                                readCardListener.onReadCardState(
                                    READCARD_FAILE.code,
                                    READCARD_FAILE.msg
                                )
                            }
                        }
                        return
                    }
                }
                // No enabled IsoDep type took the card, so control falls to the generic branch
                // below.
                isoDep.close()
            }
            // This branch also takes IsoDep tags that no reader above accepted. The tag's own ID
            // is reported. For NfcA tags a UID is also read with CMD_READ_UUID, but it is only
            // logged.
            if (techList != null && !techList.contains(NfcB::class.java.name)) {
                // tag cannot be null here, because techList came from it.
                val id = tag!!.id
                var uuid: String? = null
                if (techList.contains(NfcA::class.java.name)) {
                    val nfcA = NfcA.get(tag)
                    val data = PassportApduCommands.apdu.transceive(nfcA, NFcCmd.CMD_READ_UUID)
                    uuid = BytesUtils.bytesToHexString(data)
                    LogUtils.i(logTag, "A卡号： $uuid")
                }

                notifyState(
                    READCARD_SUCCESS.code, READCARD_SUCCESS.msg
                )
                readCardListener.onReadICCardSuccess(BytesUtils.bytesToHexString(id), StatusCode.CARD_IC.code)


            }
        } catch (e: java.lang.Exception) {
            throw e
        }
    }

    /**
     * 解码程序
     */

    override fun decodeDnData() {
        try {

            LogUtils.i(
                logTag, "当前解码进度==========================="
                        + "dn" + "==========================="
            )
            // A valid cached value is exactly 64 hex characters, which is 32 bytes. Empty or any
            // other length triggers a fresh read.
            if (TextUtils.isEmpty(dnData) || dnData.length != 64) {
                // The reply to the first command is only checked for null before the dn block is
                // read.
                if (PassportApduCommands.apdu.transceive(NFcCmd.CMD_SectorDN) == null) {
                    startCardPolling(true)
                    return
                }
                val dnByte = PassportApduCommands.apdu.transceive(NFcCmd.CMD_READ_DN)
                if (dnByte == null) {
                    notifyState(READCARD_READING.code, "dn码失败，重试中")
                    startCardPolling(true)
                    return
                }
                // An all-zero reply is treated the same as no reply.
                if(BytesUtils.isByteArrayAllZero(dnByte)){
                    notifyState(READCARD_READING.code, "dn码失败，重试中")
                    startCardPolling(true)
                    return
                }
                val newDnData: String = BytesUtils.bytesToHexString(dnByte)
                // A changed dn value means a different card, so sector buffers from the earlier
                // read are dropped.
                if (newDnData != dnData) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    sector6Data = null
                }
                notifyMessage(newDnData)
            }
            LogUtils.i(logTag, "dnData： $dnData")
            val hexDnData = ReadCardUtils.socketCmd(
                -1,
                BytesUtils.hexStringToBytes(dnData)
            )
            dnResult = hexDnData
            sendDnData()
        } catch (e: Exception) {
            LogUtils.e(logTag, "服务器解码异常:1 ---> " + e.message)
            notifyState(READCARD_READING.code, "服务器 解码异常，重试中")
            startCardPolling(true)
        }
    }


    /**
     * The server's second reply is framed like the first and goes to the card. Any card reply sets
     * localReadOk, which onNfcReadMsg requires. Then either all sectors or the next pending ones
     * are read, depending on Constant.isOneReadAllCardData.
     */
    fun onAuthResponse(authMsgData: RepSocketData?) {

        LogUtils.i(logTag, "当前解码进度==========================="
                + "3" + "==========================="
        )
        try {
            val authData = authMsgData?.data
            // 去掉前3字节和末尾1字节
            val authResponse = authData!!.copyOfRange(3, authData.size - 1)
            val authResult = PassportApduCommands.apdu.transceive(authResponse)// 本地相应服务器认证结果
            if (authResult == null) {
                notifyState(
                    READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                startCardPolling(true)
                return
            }
            // From here the tag-loss listener can clear this flag to stop sector reads.
            localReadOk = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
                return
            }
            readNextSectors()
        } catch (throwable: Exception) {
            LogUtils.e(
                logTag, "---------------------------"
                        + "服务器解码异常:3" + throwable.message
            )
            notifyState(READCARD_READING.code, "服务器 解码异常，重试中")
            startCardPolling(true)
        }
    }

    /**
     * APDU 指令传输
     */

    override fun onNfcReadMsg(msgType: Int) {

        LogUtils.i(logTag, "nfcReadMsg")
        if (!localReadOk) return
        val commands = NFcCmd.CMD_READ_DATA[msgType - 3]
        var data: ByteArray? = null
        // 通信失败时丢弃已读数据
        var failed = false
        for (i in commands.indices) {
            // The loop also stops if the tag-loss listener clears localReadOk during it, which
            // leaves data null or partial.
            if (!localReadOk) break
            val cmd = commands[i]
            val readResult = PassportApduCommands.apdu.transceive(cmd)
            if (i != 0) {
                if (readResult == null) {
                    localReadOk = false
                    failed = true
                    break
                }
                if (i == 1) {
                    // For sector 6, an all-zero first data reply is stored alone and the remaining
                    // commands are skipped.
                    if (6 == msgType && BytesUtils.isByteArrayAllZero(readResult)) {
                        data = readResult
                        break
                    }
                    data = readResult
                } else if (data != null) {
                    data += readResult
                } else {
                    data = null
                }
            } else {
                if (readResult == null) {
                    localReadOk = false
                    failed = true
                    break
                }
            }
        }
        // On a failure the data is discarded, so a sector is never stored half-read.
        if (failed) data = null

        // The result, null included, replaces the matching sector buffer.
        when (msgType) {
            3 -> sector3Data = data
            4 -> sector4Data = data
            5 -> sector5Data = data
            6 -> sector6Data = data
        }
        // A null result triggers a retry: a failed command, the loop stopping before the second
        // reply, or tag loss.
        if (data == null) {
            notifyState(
                READCARD_READING.code,
                "本地通讯失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
            )
            startCardPolling(true)
        }
    }

}
