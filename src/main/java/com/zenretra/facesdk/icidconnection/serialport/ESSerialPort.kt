/*
 * Reads card numbers from a serial-port card reader and sends IC sector read, write and password
 * commands over the same port. The port is opened lazily by startRead or by any write, and every
 * non-null incoming frame goes to paramsData. paramsData splits the frame into hex byte tokens and
 * routes it by board type, first token and, for "20" frames, the response type combined with
 * whichever wait flag is set. Card numbers end in handleCardNumber, which either reports them or,
 * when a valid CardSectorInfo was given, sends a sector read and reports the data from its reply.
 * The wait flags and stored callbacks tie each command to its reply; release clears them all and
 * closes the port.
 */
package com.zenretra.facesdk.icidconnection.serialport

import android.os.Build
import android.util.Log

import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.icidconnection.serialport.bean.CardSectorInfo
import com.zenretra.facesdk.icidconnection.serialport.bean.WriteCardInfo
import com.zenretra.facesdk.icidconnection.serialport.bean.WritePasswordInfo
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isDD3566
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGT
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTR229
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isGTR366
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3128
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3288
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3399
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3566
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3566C
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3568
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRK3568Large
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isRKK56
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isSamsung6818
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isYMYTRKK56
import com.zenretra.facesdk.utils.ESFaceUtils.Companion.isZGRK3399
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial
import org.evlanex.serial.utils.ICCardUtils
import org.evlanex.serial.utils.bytesArrayToHexStr

/**
 * 串口扩展读取ic身份证的方案
 */
class ESSerialPort(
    /**
     * 串口路径,避免传入例如串口2 但是这个设备实际使用的是串口5的cpu串口，所以就需要传入/dev/ttyS5
     */
    private val serialPath: String = "",
    /**
     * 如果有此值 代表要读取ic扇区
     */
    val cardSectorInfo: CardSectorInfo? = null
) : ISerialPort {
    /**
     * Each port helper below tests board checks in order and returns the first match's path, so a
     * board matching several checks gets the earliest one's path.
     */
    companion object {
        const val CARD_TYPE_IC = 0
        const val CARD_TYPE_IC_NTAG213 = 1
        const val CARD_TYPE_IC_NTAG215 = 2
        /**
         * CARD_TYPE_ID is used by paramsIDCard; CARD_TYPE_IC (0) is the default in
         * handleCardNumber and is also passed as a literal 0 when sector data is reported.
         */
        const val CARD_TYPE_ID = 100

        /**
         * 完整的身份证卡长度
         */
        const val COMPLETE_ID_CARD_LENGTH = 13

        /**
         * rs232串口
         */
        @JvmStatic
        fun getRS232Port(): String {
            // Falls back to /dev/ttySAC4 when none of the checks match.
            return if (isZGRK3399()) {
                "/dev/ttyS2"
            } else if (isGTR229()) {
                "/dev/ttyHS1"
            } else if (isDD3566()) {
                "/dev/ttys0"
            } else if (isRK3399()) {
                "/dev/ttyS4"
            } else if (isRK3288()) {
                "/dev/ttyS1"
            } else if (isRK3568()) {
                "/dev/ttyS4"
            } else if (isRK3566()){
                "/dev/ttyS9"
            } else {
                "/dev/ttySAC4"
            }
        }

        /**
         * 通讯串口 一个
         */
        @JvmStatic
        val tTlPort: String get() {
            // For GT boards the path depends on an exact match of Build.DISPLAY, so any other
            // build string gets /dev/ttyMSM2.
            return if (isRK3128()) {
                "/dev/ttyS0"
            } else if (isZGRK3399()) {
                "/dev/ttyS2"
            } else if (isGTR229()) {
                "/dev/ttyHS2"
            } else if (isDD3566()) {
                "/dev/ttys9"
            } else if (isGT()) {
                // 该固件版本使用 ttyMSM0，其余使用 ttyMSM2
                if (Build.DISPLAY == "R900P.2303111414.001 test-keys") {
                    "/dev/ttyMSM0"
                } else {
                    "/dev/ttyMSM2"
                }
            } else if (isRK3399() || isRK3288()) {
                "/dev/ttyS2"
            } else if (isRK3568()) {
                "/dev/ttyS9"
            } else if(isRK3566C()){
                "/dev/ttyS7"
            } else if (isRK3566()) {
                "/dev/ttyS0"
            } else {
                "/dev/ttySAC3"
            }
        }

        /**
         * 通讯串口 第二个
         */
        @JvmStatic
        val tTlPortTwo: String get() {
            // isRK3568Large is tested before isRK3568 and isRK3566C before isRK3566, so the more
            // specific checks take priority.
            return if (isRK3128() || isZGRK3399()) {
                "/dev/ttyS2"
            } else if (isGTR229()) {
                "/dev/ttyHS4"
            } else if (isGTR366()) {
                "/dev/ttyMSM1"
            } else if (isDD3566()) {
                "/dev/ttys6"
            } else if (isRK3288()) {
                "/dev/ttyS4"
            } else if (isYMYTRKK56()){
                "/dev/ttyS2"
            } else if (isRK3568Large()){
                "/dev/ttyS7"
            } else if (isRK3568()){
                "/dev/ttyS2"
            } else if (isRK3566C()) {
                "/dev/ttyS9"
            } else if(isRK3566()){
                "/dev/ttyS2"
            }
            else {
                "/dev/ttySAC3"
            }
        }

        /**
         * rs485串口 不是 com口 走的别的cpu串口
         */
        @JvmStatic
        fun getRS485PortRK(): String {
            // isYMYTRKK56 shares the ttyS3 branch and is tested before isRKK56.
            return if (isRK3128()) {
                "/dev/ttyS1"
            } else if (isZGRK3399()) {
                "/dev/ttyS4"
            } else if (isGTR229()) {
                "/dev/ttyHS1"
            } else if (isDD3566()) {
                "/dev/ttys6"
            } else if (isRK3399() || isRK3288() || isYMYTRKK56()) {
                "/dev/ttyS3"
            } else if (isRKK56()){
                "/dev/ttyS8"
            } else if (isRK3568()){
                "/dev/ttyS3"
            } else if (isRK3566()) {
                "/dev/ttyS5"
            } else {
                "/dev/ttySAC3"
            }
        }
    }

    /**
     * Set by startRead and cleared by stopRead and release; every read result and failure goes
     * through it, so while it is null, frames are still parsed but their results are dropped.
     */
    private var mReadCardCallback: IReadCardCallback? = null
    /**
     * Guards openPort so setup runs once; at the end of openPort it mirrors whether a MySerial
     * exists, so a failed setup lets the next call retry.
     */
    private var isOpenPort = false

    private var mMySerial: MySerial? = null
    /**
     * Read once at construction; it selects both the builder settings and the frame parsing path.
     */
    private var isZGRK3399 = false

    init {
        isZGRK3399 = ESFaceUtils.isZGRK3399()
    }

    /**
     * Returns whether a MySerial exists after openPort, which is also true when the port was
     * already open.
     */
    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        this.mReadCardCallback = readCardCallback
        openPort()
        return mMySerial != null
    }

    /**
     * Only drops the callback; the port stays open and incoming frames keep being parsed.
     */
    override fun stopRead() {
        this.mReadCardCallback = null
    }

    /**
     * Synchronized so that concurrent startRead and write calls cannot build two MySerial
     * instances.
     */
    @Synchronized
    private fun openPort() {
        if (isOpenPort) {
            return
        }
        isOpenPort = true
        try {
            if (mMySerial != null) {
                logInfo("串口已经初始化过了 ----------- ")
                return
            }
            val builder = MySerial.Builder()
            // With an empty serialPath the builder keeps its own default path.
            if (serialPath.isNotEmpty()) {
                builder.setSerialPath(serialPath)
            }

            // Samsung 6818 boards keep the builder defaults; ZGRK3399 boards use 18-byte frames at
            // 115200 baud, and other boards use 40-byte frames.
            if (!isSamsung6818()) {
                if (isZGRK3399) {
                    builder.setFrameDataLength(18)
                    builder.setBaudRate(115200)
                    builder.setReadBufferSize(40)
                    builder.setNoAvailableCountSleep(1)
                } else {
                    builder.setFrameDataLength(40)
                    builder.setReadBufferSize(40)
                    builder.setNoAvailableCountSleep(1)
                }
            }
            builder.setUseDeprecatedMethod(true)

            builder.setCallback(object : ISerialDataCallback {
                // A false return from paramsData is reported as failure 20; exceptions, such as an
                // index past the end of a short frame, are reported as failure 21.
                override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                    if (data == null) {
                        return
                    }
                    try {
                        if (!paramsData(data, offset, len)) {
                            mReadCardCallback?.onReadFailure(20,"卡号解析失败")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        mReadCardCallback?.onReadFailure(21,"卡号解析异常")
                    }
                }
            })
            mMySerial = builder.build()
            mMySerial!!.openPort()
        } catch (e: Exception) {
            e.printStackTrace()
            sysPrint(e)
            mMySerial = null
        }
        isOpenPort = mMySerial != null
    }

    /**
     * Clearing the wait flags makes any late reply fall through to card parsing instead of
     * reaching a stale callback.
     */
    override fun release() {
        mReadCardCallback = null
        mWriteSectorCallback=null
        mWritePasswordCallback=null
        isWaitWritePasswordResponse=false
        isWaitWriteSectorResponse=false
        isWaitReadSectorResponse = false
        mMySerial?.closePort()
        mMySerial = null
        isOpenPort = false
    }

    /**
     * Set by readSector only when the command was written, and cleared by parseReadSectorResponse.
     */
    private var isWaitReadSectorResponse = false

    /**
     * 是否等待接收到 写扇区的结果
     */
    private var isWaitWriteSectorResponse: Boolean = false
    /**
     * 当前写扇区回调
     */
    private var mWriteSectorCallback: IWriteSectorCallback? = null
    /**
     * 当前写扇区（密码）回调
     */
    private var mWritePasswordCallback: IWriteSectorCallback? = null
    /**
     * Unlike the sector-write flag, this one is set only after the password command was written.
     */
    private var isWaitWritePasswordResponse  : Boolean = false

    private fun paramsData(
        data: ByteArray,
        offset: Int,
        len: Int
    ): Boolean {
        // Tokens are compared as two-character strings, such as "02" or "20", in the checks below.
        val dd = bytesArrayToHexStr(data, offset, len)?.split(" ")
        if (dd == null) {
            return false
        }
        val dataSize = dd.size
        val head = dd.getOrNull(0)
        logInfo("ic 卡数据 ----- $dd")

        // On ZGRK3399 boards, only frames with more than 18 tokens that start with "50" are
        // handled; every other frame returns false and raises failure 20.
        if (isZGRK3399) {
            if (dataSize > 18 && head == "50") {
                return paramsZGRK3399IC(dd, data)
            }

        } else if (dataSize == COMPLETE_ID_CARD_LENGTH && head == "02") {
            // 身份证格式 如 02 0d 00 00 a0 25 51 6d 78 02 63 03 ef
            // 1 2...9 为卡号
            return paramsIDCard(dd, data)
        } else if (head == "20") {

            // 判断是否需要 解析返回的 读扇区结果
            if (dataSize >= 7) {
                // In "20" replies, index 2 holds the response type, index 3 the length and index 4
                // the status.
                val responseType = dd[2]

                // A reply is handled only while its flag is set; otherwise "22", "23" and "26"
                // frames with more than 8 tokens fall through to card parsing.
                if (isWaitReadSectorResponse && responseType == "22") {
                    // 读扇区的结果
                    return parseReadSectorResponse(dd,data)
                }
                // 判断是否写完 扇区的结果了
                if (isWaitWriteSectorResponse && responseType == "23") {
                    return parseWriteSectorResponse(dd)
                }
                // 判断是否写完 扇区密码的结果了
                if (isWaitWritePasswordResponse && responseType == "26") {
                    return parseWriteSectorPasswordResponse(dd)
                }
            }
            if (dataSize > 8) {
                // ESCardDataHandler is given handleCardNumber as its callback for the number and
                // card type it extracts.
                return ESCardDataHandler.paramsICOrIDCard(dd, data) {
                        cardNumber, byteArray, cardType -> handleCardNumber(cardNumber, byteArray, cardType)
                }
            }
        }
        // A false result here makes the serial callback report failure 20.
        return false
    }

    /**
     * 写入数据。
     */
    override fun writeByteArray(byteArray: ByteArray): Boolean {
        // Opens the port on demand and returns false when no port could be opened.
        openPort()
        return mMySerial?.writePort(byteArray) ?: false
    }

    /**
     * 写入文本
     */
    override fun writeString(content: String): Boolean {
        // Kotlin's toByteArray encodes with UTF-8.
        val byteArray = content.toByteArray()
        return writeByteArray(byteArray)
    }

    /**
     * 发送写扇区指令，发送成功后设置标志位，等待串口返回写卡结果再回调。
     */
    override fun writeSector(cardInfo: WriteCardInfo,resultCallback: IWriteSectorCallback): Boolean {
        // The callback is stored even when validation fails. The wait flag is set before the
        // command is written and cleared again if the write fails, and the callback is cleared
        // after the first "23" reply.
        this.mWriteSectorCallback = resultCallback
        if (!cardInfo.isValid() ){
            return false
        }
        val writeCardCMD = ICCardUtils.getWriteCardCMD(cardInfo)
        isWaitWriteSectorResponse = true
        val writeRes = writeByteArray(ICCardUtils.hexToByteArr(writeCardCMD))
        if (!writeRes){
            isWaitWriteSectorResponse = false
        }
        return writeRes
    }

    /**
     * The callback is stored even when validation fails; it is cleared after the first "26" reply.
     */
    override fun writeSectorPassword(passwordInfo: WritePasswordInfo, resultCallback: IWriteSectorCallback):Boolean {
        this.mWritePasswordCallback = resultCallback
        if (!passwordInfo.isValid() ){
            return false
        }
        val writePasswordCMD = ICCardUtils.getWritePasswordCMD(passwordInfo)
        val writeRes = writeByteArray(ICCardUtils.hexToByteArr(writePasswordCMD))
        if (writeRes){
            isWaitWritePasswordResponse = true
        }
        return writeRes
    }

    /**
     * $00 $41 $43 $03 $81 $00 $02 $C0 $08 $09 $00 $00 $00 $A5
     *          $19 $12 $00 $08 $08 $41 $32 $43 $34 $30
     *          $0C $06 $00 $00 $00 $00 $00 $00 $00 $00 $00 $00 $00 $00 $00 $00
     * */
    private fun paramsZGRK3399IC(result: List<String>, data: ByteArray): Boolean {
        // Joins tokens 13 to 16 (four bytes) into one hex string reported as an IC card; the
        // caller's dataSize > 18 check guarantees these indexes exist.
        val cardNumber = StringBuilder()
        var index = 13
        while (index < 17) {
            cardNumber.append(result[index])
            index++
        }
        handleCardNumber(cardNumber.toString(), data)
        return true
    }

    private fun paramsIDCard(result: List<String>, data: ByteArray): Boolean {
        // 如果是身份证

        var cardNumber = StringBuilder()
        // 02 0d 00 00 a0 25 51 6d
        var index = 1
        // Joins tokens 1 to 8 into a 16-digit hex string, which convertHexToString turns into 8
        // characters, one per byte.
        while (index < 9) {
            cardNumber.append(result[index])
            index++
        }
        logInfo("卡号：$cardNumber   ${convertHexToString(cardNumber.toString())}")
        handleCardNumber(
            convertHexToString(cardNumber.toString()),
            data,
            CARD_TYPE_ID
        )
        return true
    }

    /**
     *  cardType 取 CARD_TYPE_* 常量, 不确定传入什么，就传入默认值0
     */
    internal fun handleCardNumber(cardNumber: String, data: ByteArray, cardType: Int = CARD_TYPE_IC) {
        logInfo("串口数据 --------- 解析后： $cardNumber")

        // 当前启动了 扇区读取功能
        if (cardSectorInfo != null && cardSectorInfo.isValid()) {
            // 执行读扇区操作。
            readSector()
        }else{
            mReadCardCallback?.onReadResult(
                ReadCardResult(
                    cardNumber = cardNumber,
                    rawData = data,
                    cardType = cardType
                )
            )
        }
    }

    private fun readSector() {
        // AA 00 41 43 03 82 00 04 B5 08 02 00 EB
        // 00 41 43 03 82 00 04 B5 08 06

        // 00 41 41 03 82 00 04 61 08 FF FF FF FF FF F7
        // NL NH SL SH BCC CMD 0x38 Block Key KEY KEY KEY KEY KEY KEY
        // 00 41 43 03 83 00 04 37 30 08 11 22 33 44 55 66 F7
        // NL NH SL SH BCC CMD 0x3A Block Key KEY KEY KEY KEY KEY KEY Param
        val cardSectorInfo = this.cardSectorInfo ?: return

        // ICCardUtils builds the command as a hex string from the configured sector, block,
        // password and password type; hexToByteArr converts it to bytes.
        val readCardCMD = ICCardUtils.getReadCardCMD(
            cardSectorInfo.readSector,
            cardSectorInfo.readBlock,
            cardSectorInfo.password,
            cardSectorInfo.passwordType
        )
        // Writes without calling openPort, so with no port the result is null and the wait flag
        // stays false.
        val res = mMySerial?.writePort(ICCardUtils.hexToByteArr(readCardCMD))

        if (res==true){
            isWaitReadSectorResponse = true
        }
        logInfo("串口数据 --------- 发送读取扇区指令 $readCardCMD 是否成功 $res")
    }

    private fun convertHexToString(hex: String): String {
        try {
            val output = StringBuilder()
            val chars = StringBuilder()
            var i = 0
            // Reads two hex digits at a time, so "41" becomes 'A'; a trailing odd digit is skipped
            // by the length - 1 bound, and non-hex input ends in the catch block, which returns
            // "".
            while (i < hex.length - 1) {
                val str = hex.substring(i, i + 2)
                val value = str.toInt(16)
                output.append(value.toChar())
                chars.append(value)
                i += 2
            }
            return output.toString()
        } catch (e: Exception) {
            logError("转换异常：${Log.getStackTraceString(e)}")
            return ""
        }

    }


    /**
     * 解析读扇区的应答
     */
    private fun parseReadSectorResponse(res: List<String>,data: ByteArray): Boolean {
        // Cleared first so that only one reply is consumed per read command.
        isWaitReadSectorResponse = false
        val stat_res = res[4]

        when (stat_res) {
            "00" -> {
                // 成功，读取扇区数据
                // 计算数据有多长。
                val dataLen = res[3].toIntOrNull(16) ?: -1
                // 获取到的真正的数据 长度是 这个值 -5（表示 stat_res 1 response_type 1 dealy 1 dataLen 1 bcc 1。也就是5个额外的数据）+ 3（前三个是nl nh sl）
                val lastDataIndex = dataLen + 3
                var sectorData = StringBuilder()
                for (index in 5..lastDataIndex) {
                    sectorData.append(res[index])
                }
                logInfo("串口数据 --------- 扇区数据： $sectorData")
                // Reported with card type 0 and the whole raw frame.
                mReadCardCallback?.onReadResult(ReadCardResult(sectorData.toString(), data, 0))
            }

            "01" -> {
                // Statuses 01 to 04 map to failure codes 11 to 14 and any other status to 10. The
                // method returns true in every case, so failure 20 is not raised as well.
                mReadCardCallback?.onReadFailure(11,"密码校验失败 $stat_res")
            }

            "02" -> {
                mReadCardCallback?.onReadFailure(12,"卡片防碰撞失败 $stat_res")
            }

            "03" -> {
                mReadCardCallback?.onReadFailure(13,"卡片选择失败 $stat_res")
            }

            "04" -> {
                mReadCardCallback?.onReadFailure(14,"块读取失败 $$stat_res")
            }

            else -> {
                mReadCardCallback?.onReadFailure(10,"读块失败，未知错误 $stat_res")
            }
        }
        return true
    }

    /**
     * 解析写扇区（密码）的应答
     */
    private fun parseWriteSectorPasswordResponse(res: List<String>): Boolean {
        // The flag is cleared before the callback runs and the callback is nulled after it, so
        // each stored callback fires at most once.
        isWaitWritePasswordResponse = false
        callbackWriteSectorResult(this.mWritePasswordCallback,res)
        this.mWritePasswordCallback = null
        return true
    }

    /**
     * 解析写扇区的应答
     */
    private fun parseWriteSectorResponse(res: List<String>): Boolean {
        // Same order as the password reply: the flag is cleared, the callback fires once, then it
        // is dropped.
        isWaitWriteSectorResponse = false

        callbackWriteSectorResult(this.mWriteSectorCallback,res)
        this.mWriteSectorCallback = null
        return true
    }

    /**
     * Maps the status token at index 4 ("00" to "04") to result codes 0 to 4 and any other status
     * to 10; a null callback only logs.
     */
    private fun callbackWriteSectorResult(callback:IWriteSectorCallback?,res:List<String>){
        // 下标4的数据 是结果 00 01 02 03 04
        val stat_res = res[4]
        when (stat_res) {
            "00" -> {
                logInfo("写卡状态：写卡成功 $stat_res")
                callback?.onResult(0,"写卡成功")
            }
            "01" -> {
                logInfo("写卡状态：密码校验失败 $stat_res")
                callback?.onResult(1,"密码校验失败")
            }
            "02" -> {
                logInfo("写卡状态：卡片防碰撞失败 $stat_res")
                callback?.onResult(2,"卡片防碰撞失败")
            }
            "03" -> {
                logInfo("写卡状态：卡片选择失败 $stat_res")
                callback?.onResult(3,"卡片选择失败")
            }
            "04" -> {
                logInfo("写卡状态：块读取失败 $stat_res")
                callback?.onResult(4,"块读取失败")
            }
            else -> {
                logInfo("写卡状态：读块失败，未知错误 $stat_res")
                callback?.onResult(10,"未知错误 $stat_res")
            }
        }
    }

}
