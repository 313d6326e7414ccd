/*
 * Builds command frames for an ID card and fingerprint reader and decodes its replies, as
 * byte-array work on a stateless object. Outgoing frames come from buildFrame, buildPrefixedFrame
 * or buildAltFrame, which share lengthToBytes and xorChecksum to add a two-byte length and a
 * trailing XOR. The fixed command arrays follow the same layout. Incoming frames are checked by
 * isValidFrame, which parseSamId and splitFrameParts call first. A card reply flows from
 * parseCardFrame, which slices the text, photo and fingerprint sections, into buildIdCardData,
 * which picks a layout from a type character. cancelCmd is built through buildFrame while the
 * object initialises, so frameHeader must stay declared above it.
 */
package cardreader.protocol.frame

import android.graphics.Bitmap
import android.os.SystemClock

import com.vallerex.bean.FingerPrintData
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.NationDeal

/**
 * 身份证/指纹读卡器帧协议编解码。
 *
 * 纯字节操作，不持有状态、不依赖 Android 框架（Bitmap、SystemClock 除外）。
 *
 * 帧格式：
 * ```
 * [5 bytes header][2 bytes length][payload...][1 byte XOR checksum]
 * header: AA AA AA 96 69（备用帧头 CC CC CC 96 69）
 * length: 高位在前，为 payload 与校验位的总字节数
 * checksum: XOR(length bytes + payload)
 * ```
 */
object CardFrameCodec {

    // ========== 帧头常量 ==========

    /** 标准帧头 */
    @JvmField
    val frameHeader = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte()
    )

    /** 带前缀帧使用的命令前缀 */
    @JvmField
    val commandPrefix = byteArrayOf(0xF0.toByte(), 0x43.toByte(), 0x00.toByte())

    // ========== 命令帧 ==========

    /** 带帧头的读身份证卡命令 */
    @JvmField
    val readIdCardCmd = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(), // header
        0x00.toByte(), 0x03.toByte(), // length
        0x20.toByte(), 0x01.toByte(), // cmd
        0x22.toByte()                  // checksum
    )

    /** 带帧头的 20 02 命令 */
    @JvmField
    val readPhotoCmd = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x03.toByte(),
        0x20.toByte(), 0x02.toByte(),
        0x21.toByte()
    )

    /** 带帧头的 30 01 命令 */
    @JvmField
    val readFingerprintCmd = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(),
        0x00.toByte(), 0x03.toByte(),
        0x30.toByte(), 0x01.toByte(),
        0x32.toByte()
    )

    /** 带标准帧头的 F0 41 命令（参数 FF 0F） */
    @JvmField
    val selectAppCmd = byteArrayOf(
        0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69.toByte(), // header
        0x00.toByte(), 0x05.toByte(), // length
        0xF0.toByte(), 0x41.toByte(), 0xFF.toByte(), 0x0F.toByte(), // cmd
        0x44.toByte()  // checksum
    )

    /** 带备用帧头的 F0 41 命令（参数 FF 04） */
    @JvmField
    val selectAppAltCmd = byteArrayOf(
        0xCC.toByte(), 0xCC.toByte(), 0xCC.toByte(), 0x96.toByte(), 0x69.toByte(), // header
        0x00.toByte(), 0x05.toByte(), // length
        0xF0.toByte(), 0x41.toByte(), 0xFF.toByte(), 0x04.toByte(), // cmd
        0x4F.toByte()                  // checksum
    )

    /** SELECT AID 命令 APDU */
    @JvmField
    val selectAidCmd = byteArrayOf(
        0x00.toByte(), 0xA4.toByte(), 0x04.toByte(), 0x0C.toByte(),
        0x07.toByte(), 0xA0.toByte(), 0x00.toByte(), 0x00.toByte(),
        0x02.toByte(), 0x47.toByte(), 0x10.toByte(), 0x01.toByte()
    )

    /** 带头的 cancel 命令 */
    @JvmField
    val cancelCmd = buildFrame(byteArrayOf(0x12.toByte(), 0xFF.toByte()))

    // ========== 核心编解码函数 ==========

    /**
     * 验证原始 ByteArray 是否为合法协议帧（回复）。
     *
     * 规则：
     * 1. 含 5 字节标准帧头或备用帧头
     * 2. 2 字节 length 指向数据末尾
     * 3. 末尾校验位为帧头之后、校验位之前所有字节的 XOR
     */
    fun isValidFrame(data: ByteArray): Boolean {
        // Ten bytes is the smallest length accepted: five header bytes, two length bytes and at
        // least three more. That is the size of the shortest command frame here, such as
        // readIdCardCmd.
        if (data.size < frameHeader.size + 5) return false
        // 检查帧头：标准头 AA...96 69 或 备用头 CC...96 69
        val isStandardHeader = data.size >= frameHeader.size &&
            frameHeader[0] == data[0] && frameHeader[1] == data[1] &&
            frameHeader[2] == data[2] && frameHeader[3] == data[3] &&
            frameHeader[4] == data[4]
        // Either header passes. The checksum below never covers the header, so both kinds are
        // checked the same way.
        val isAlternateHeader = isAltHeader(data)
        if (!isStandardHeader && !isAlternateHeader) return false
        // 包长度
        val dataLen = ((0xFF and data[5].toInt()) shl 8) + (0xFF and data[6].toInt()) + 7
        // Only a short buffer fails here. Bytes past dataLen are not examined, so a buffer with
        // trailing data can still pass.
        if (data.size < dataLen) return false
        // 异或校验
        val checkSum = data[dataLen - 1]
        // The XOR runs from index 5, the first length byte, up to but not including the checksum,
        // which matches what buildFrame feeds to xorChecksum. For readIdCardCmd, 00 ^ 03 ^ 20 ^ 01
        // = 0x22, the stored last byte.
        val checkBytes = data.copyOfRange(frameHeader.size, dataLen - 1)
        val xor = xorChecksum(checkBytes)
        return checkSum == xor
    }

    /** 判断是否为备用帧头（CC CC CC 96 69） */
    fun isAltHeader(data: ByteArray): Boolean {
        // Guards the five indexed reads below, so shorter input simply does not match.
        if (data.size < 5) return false
        return altFrameHeader[0] == data[0] && altFrameHeader[1] == data[1] &&
            altFrameHeader[2] == data[2] && altFrameHeader[3] == data[3] &&
            altFrameHeader[4] == data[4]
    }

    /** 备用帧头 */
    @JvmField
    val altFrameHeader = byteArrayOf(
        0xCC.toByte(), 0xCC.toByte(), 0xCC.toByte(), 0x96.toByte(), 0x69.toByte()
    )

    /**
     * 给 APDU 包装协议帧（头+长度+APDU+校验）。
     * 用于向硬件下发指令。
     */
    fun buildFrame(apdu: ByteArray): ByteArray {
        // The length field counts the APDU plus the one checksum byte, not the header or the
        // length field itself. For the cancel APDU 12 FF this gives 3, encoded as 00 03. The
        // checksum is 03 ^ 12 ^ FF = 0xEE, so the frame ends 00 03 12 FF EE.
        val lenBytes = lengthToBytes(apdu.size + 1)
        val framePart = lenBytes + apdu
        val checksum = xorChecksum(framePart)
        return frameHeader + framePart + byteArrayOf(checksum)
    }

    /**
     * 计算 XOR 校验和。
     */
    fun xorChecksum(bytes: ByteArray): Byte {
        // An empty input yields 0. Otherwise the fold starts from the first byte and XORs the rest
        // in order, which equals XOR-ing every byte into zero.
        if (bytes.isEmpty()) return 0
        var result = bytes[0]
        for (i in 1 until bytes.size) {
            result = (result.toInt() xor bytes[i].toInt()).toByte()
        }
        return result
    }

    /**
     * 将 Int 长度转为 hex 编码的 ByteArray。
     */
    fun lengthToBytes(length: Int): ByteArray {
        // The hex text is left-padded to four digits so hexStringToBytes yields a big-endian pair:
        // 3 becomes 0003, 26 becomes 001a and 0x123 becomes 0123. The when only adds zeros, so a
        // length above 0xFFFF keeps more than four digits.
        var lengthHex = Integer.toHexString(length)
        when {
            length < 16 -> lengthHex = "000$lengthHex"
            length < 0x100 -> lengthHex = "00$lengthHex"
            lengthHex.length < 4 -> lengthHex = "0$lengthHex"
        }
        return BytesUtils.hexStringToBytes(lengthHex)
    }

    /**
     * 给 APDU 包装带前缀的帧（头+长度+前缀+APDU+校验）。
     */
    fun buildPrefixedFrame(apdu: ByteArray): ByteArray {
        // Adding 4 counts the three-byte commandPrefix and the checksum. The prefix sits inside
        // the checksummed part, between the length and the APDU.
        val framePart = lengthToBytes(apdu.size + 4) + commandPrefix + apdu
        val checksum = xorChecksum(framePart)
        return frameHeader + framePart + byteArrayOf(checksum)
    }

    /**
     * 给 APDU 包装备用帧（CC CC CC 96 69 头 + 长度+APDU+校验）。
     */
    fun buildAltFrame(apdu: ByteArray): ByteArray {
        // Same layout and checksum as buildFrame with only the header swapped. Since the header is
        // not XOR-ed, a given APDU gets the same checksum under either header.
        val framePart = lengthToBytes(apdu.size + 1) + apdu
        val checksum = xorChecksum(framePart)
        return altFrameHeader + framePart + byteArrayOf(checksum)
    }

    // ========== 解析函数 ==========

    /**
     * 解析身份证卡片数据帧。
     *
     * 帧偏移（lf >= 3 时 [14..16) 为指纹长度，数据从 16 开始；否则从 14 开始）：
     *   [start..start+lt)  身份证信息 (CH, UTF-16LE)
     *   [start+lt..+lp)    照片
     *   [16+lt+lp..+指纹长度) 指纹
     *
     * @param data 读卡响应帧
     * @param startTime 读取开始时间（毫秒，用于计算耗时）
     * @return 身份证数据，解析失败返回 null
     */
    fun parseCardFrame(data: ByteArray, startTime: Long): IdCardData? {
        try {
            // Reads the two-byte big-endian length field; Kotlin infix calls bind left to right,
            // so this is (byte5 shl 8) or byte6. No header or checksum test runs in this method.
            val cardBytes = (0xFF and data[5].toInt() shl 8 or (0xFF and data[6].toInt()))
            // Returns null when more bytes follow the length field than it declares. A buffer
            // equal to or shorter than the declared length goes on, and out-of-range reads of the
            // section lengths land in the outer catch.
            if (cardBytes < data.size - frameHeader.size - 2) return null
            // 各段长度：lt 身份信息，lp 照片，lf 其余部分
            val headerLength = cardBytes.let {
                val lt = (0xFF and data[10].toInt() shl 8
                        or (0xFF and data[11].toInt()))
                val lp = (0xFF and data[12].toInt() shl 8
                        or (0xFF and data[13].toInt()))
                // The 7 counts the bytes from index 7 through 13: three leading bytes and the two
                // section lengths. That leaves lf as what remains after text and photo. Without
                // fingerprints only the checksum is left: lt 256 and lp 1024 in a length of 1288
                // give lf 1. A two-byte fingerprint length plus its data pushes lf to at least 3.
                val lf = cardBytes - 7 - lt - lp
                intArrayOf(lt, lp, lf)
            }
            var fingerLength = 0
            val ltLen = headerLength[0]
            val lpLen = headerLength[1]
            val lfLen = headerLength[2]
            // 含指纹时数据从16开始，否则从14开始
            var samIdSN = ByteArray(0)
            var samIdData = ByteArray(0)
            var samIdFinger = ByteArray(0)
            // Indexes 14 and 15 hold the fingerprint length only when lf reaches 3, which moves
            // the text start from 14 to 16.
            val startLt = if (lfLen >= 3) 16 else 14
            // Each section is extracted in its own try, so an exception in one leaves just that
            // array empty while the others are still passed on.
            try {
                if (lfLen >= 3) {
                    // 包括了指纹
                    fingerLength = 0xFFFF and (data[14].toInt() shl 8 or (0xFF and data[15].toInt()))
                }
                samIdData = BytesUtils.subBytesByCount(data, startLt, ltLen)
            } catch (e: Exception) {
                samIdData = ByteArray(0)
            }

            try {
                // The photo follows the text directly, so its start depends on ltLen being right.
                samIdSN = BytesUtils.subBytesByCount(data, startLt + ltLen, lpLen)
            } catch (e: Exception) {
                samIdSN = ByteArray(0)
            }

            try {
                // fingerLength stays 0 unless lf reached 3, so base 16 is the right start here,
                // followed by the text and photo lengths.
                if (fingerLength > 0) {
                    samIdFinger = BytesUtils.subBytesByCount(
                        data, 16 + ltLen + lpLen, fingerLength)
                } else {
                    samIdFinger = ByteArray(0)
                }
            } catch (e: Exception) {
                samIdFinger = ByteArray(0)
            }

            // An empty text array makes the type-character substring in buildIdCardData throw, so
            // that call then returns null.
            return buildIdCardData(samIdData, samIdSN, samIdFinger, startTime)
        } catch (e: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：" + e.message)
        }
        return null
    }

    /**
     * 根据身份证数据 + 照片 + 指纹，构建 IdCardData 对象。
     *
     * 居民身份证（类型标识 "0" 或空）CH 字段偏移（UTF-16LE 字符）：
     * | 字段     | 偏移      |
     * |----------|-----------|
     * | 姓名     | 0-15      |
     * | 性别     | 15-16     |
     * | 民族     | 16-18     |
     * | 出生     | 18-26     |
     * | 地址     | 26-61     |
     * | 身份证号 | 61-79     |
     * | 签发机关 | 79-94     |
     * | 有效期起 | 94-102    |
     * | 有效期止 | 102-110   |
     * 证件类型标识位于 124-125。
     *
     * @param pucCHMsg   身份证信息字节（UTF-16LE）
     * @param pucPHMsg   照片字节
     * @param pucFPMsg   指纹字节
     * @param startTime  读取开始时间（毫秒，用于计算耗时）
     * @return 身份证数据，识别失败返回 null
     */
    fun buildIdCardData(
        pucCHMsg: ByteArray,
        pucPHMsg: ByteArray,
        pucFPMsg: ByteArray,
        startTime: Long
    ): IdCardData? {
        var bitmap: Bitmap? = null
        try {
            // A photo that cannot be decoded leaves bitmap null, and the card fields are still
            // parsed.
            bitmap = ImageUtil.getBitmap(pucPHMsg)
        } catch (e: Exception) {
            // 照片帧可能损坏，不影响身份证信息读取
        }

        // The text is read as UTF-16LE, so every offset below counts two-byte characters. The type
        // character at 124 needs at least 250 bytes of text. A shorter array throws into the catch
        // at the end and yields null.
        try {
            // 身份证信息为 UTF-16LE 编码
            val s = String(pucCHMsg, Charsets.UTF_16LE)
            // 证件类型标识，位于第124位
            val certSign = s.substring(124, 125).trim()
            var msg: IdCardData? = null
            // A blank type character trims to the empty string and takes the resident layout. Any
            // other unmatched value leaves msg null, so the method returns null.
            when (certSign) {
                "Y" -> {
                    // 姓名：0-15位
                    val name = s.substring(0, 15).trim()
                    // 性别 15-16位
                    var sexS = s.substring(15, 16).trim()
                    // Only "1" maps to 男; every other value, blank included, becomes 女.
                    sexS = if (sexS == "1") "男" else "女"
                    // 16-18位，数字代码
                    var codeNo = 0
                    try {
                        // A non-numeric code leaves codeNo at 0, which is then passed on as the
                        // string "0".
                        codeNo = Integer.parseInt(s.substring(16, 18).trim())
                    } catch (e: Exception) {
                    }
                    // 出生 18-26位
                    val birthday = s.substring(18, 26).trim()
                    // 地址 26-61位
                    val address = s.substring(26, 61).trim()
                    // 证件号码 61-79位
                    val idcard = s.substring(61, 79).trim()
                    // 有效期开始 94-102位
                    val useStartDate = s.substring(94, 102).trim()
                    // 有效期结束 102-110位
                    val useEndDate = s.substring(102, 110).trim()
                    // 110-121位
                    val newAddrCode = s.substring(110, 121).trim()
                    // 121-124位
                    val serial = s.substring(121, 124).trim()
                    // 125-128位
                    val applyDepartNo = s.substring(125, 128).trim()

                    // This branch also reads characters 125 to 128, past the type character, so it
                    // needs 256 bytes of text. The constructor takes 24 positional arguments, and
                    // their order alone decides where each value goes. In every branch the status
                    // code is the 13th argument and the type character the 15th.
                    msg = IdCardData(
                        null,
                        birthday,
                        null,
                        useEndDate,
                        idcard, // 证件号码
                        pucPHMsg,
                        null,
                        null,
                        null,
                        null,
                        sexS,       // 性别
                        useStartDate,
                        StatusCode.CARD_IDCARD_FOREIGN.code,
                        null,
                        certSign,
                        applyDepartNo,
                        name,
                        address,
                        newAddrCode,
                        serial,
                        codeNo.toString(),
                        null,
                        null,
                        null
                    )
                    // The bitmap is set after construction rather than passed in. It is null when
                    // photo decoding failed.
                    msg.bitmap = bitmap
                    // The elapsed-realtime clock is subtracted, so startTime must come from
                    // SystemClock.elapsedRealtime for this to be a duration in milliseconds.
                    msg.distime = SystemClock.elapsedRealtime() - startTime
                }
                "I" -> {
                    // 姓名：0-60位
                    val name = s.substring(0, 60).trim()
                    // 性别 60-61位
                    var sexS = s.substring(60, 61).trim()
                    // The sex code sits at index 60 here because the name spans 60 characters. It
                    // uses the same mapping as the other branches.
                    sexS = if (sexS == "1") "男" else "女"
                    // 61-76位
                    val nationCode = s.substring(61, 76).trim()
                    // 76-79位
                    val docNumber = s.substring(76, 79).trim()
                    // 79-94位
                    val dob = s.substring(79, 94).trim()
                    // 94-102位
                    val issueDate = s.substring(94, 102).trim()
                    // 102-110位
                    val expiryDate = s.substring(102, 110).trim()
                    // 110-118位
                    val issuer = s.substring(110, 118).trim()
                    // 118-120位
                    val reserve = s.substring(118, 120).trim()
                    // 120-124位
                    val cardVersion = s.substring(120, 124).trim()

                    // Status CARD_IDCARD_FOREIGN_OLD. This branch reads no character past the type
                    // character, and slots such as the first and third stay null.
                    msg = IdCardData(
                        null,
                        issuer,
                        null,
                        expiryDate,
                        nationCode,
                        pucPHMsg,
                        cardVersion,
                        null,
                        null,
                        null,
                        sexS,           // 性别
                        issueDate,
                        StatusCode.CARD_IDCARD_FOREIGN_OLD.code,
                        null,
                        certSign,
                        null,
                        dob,
                        name,
                        null,
                        docNumber,
                        null,
                        reserve,
                        null,
                        null
                    )
                    msg.bitmap = bitmap
                    msg.distime = SystemClock.elapsedRealtime() - startTime
                }
                "J" -> {
                    // 姓名：0-15位
                    val name = s.substring(0, 15).trim()
                    // 性别 15-16位
                    var sexS = s.substring(15, 16).trim()
                    sexS = if (sexS == "1") "男" else "女"
                    // 民族 16-18位
                    var folkS: String
                    try {
                        val folk = s.substring(16, 18)
                        // Any exception from parsing or decoding leaves the nation empty rather
                        // than failing the card.
                        folkS = NationDeal.decodeNation(Integer.parseInt(folk.trim()))
                    } catch (e: Exception) {
                        folkS = ""
                    }
                    // 出生 18-26位
                    val birthday = s.substring(18, 26).trim()
                    // 地址 26-61位
                    val address = s.substring(26, 61).trim()
                    // 身份证号码 61-79位
                    val idcard = s.substring(61, 79).trim()
                    // 签发机关 79-94位
                    val depart = s.substring(79, 94).trim()
                    // 有效期开始 94-102位
                    val useStartDate = s.substring(94, 102).trim()
                    // 有效期结束 102-110位
                    val useEndDate = s.substring(102, 110).trim()
                    // 110-119位
                    val newAddrCode = s.substring(110, 119).trim()
                    // 119-121位
                    val serial = s.substring(119, 121).trim()

                    // Status CARD_IDCARD_GAT. Unlike the resident branch, this one also passes
                    // characters 110 to 121 as the last two arguments.
                    msg = IdCardData(
                        address,
                        birthday,
                        "",
                        useEndDate,
                        idcard, // 身份证号码
                        pucPHMsg,
                        depart,
                        "",
                        name,
                        folkS,
                        sexS,       // 性别
                        useStartDate,
                        StatusCode.CARD_IDCARD_GAT.code,
                        "",
                        certSign,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        newAddrCode,
                        serial
                    )
                    msg.bitmap = bitmap
                    msg.distime = SystemClock.elapsedRealtime() - startTime
                }
                "0", "" -> {
                    // 姓名：0-15位
                    val name = s.substring(0, 15).trim()
                    // 性别 15-16位
                    var sexS = s.substring(15, 16).trim()
                    sexS = if (sexS == "1") "男" else "女"
                    // 民族 16-18位
                    var folkS: String
                    try {
                        val folk = s.substring(16, 18)
                        folkS = NationDeal.decodeNation(Integer.parseInt(folk.trim()))
                    } catch (e: Exception) {
                        folkS = ""
                    }
                    // 出生 18-26位
                    val birthday = s.substring(18, 26).trim()
                    // 地址 26-61位
                    val address = s.substring(26, 61).trim()
                    // 身份证号码 61-79位
                    val idcard = s.substring(61, 79).trim()
                    // 签发机关 79-94位
                    val depart = s.substring(79, 94).trim()
                    // 有效期开始 94-102位
                    val useStartDate = s.substring(94, 102).trim()
                    // 有效期结束 102-110位
                    val useEndDate = s.substring(102, 110).trim()

                    // Status CARD_IDCARD, with the same fields as the J branch up to index 110 and
                    // the last nine slots null.
                    msg = IdCardData(
                        address,
                        birthday,
                        "",
                        useEndDate,
                        idcard, // 身份证号码
                        pucPHMsg,
                        depart,
                        "",
                        name,
                        folkS,      // 民族
                        sexS,       // 性别
                        useStartDate,
                        StatusCode.CARD_IDCARD.code,
                        "",
                        certSign,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                    msg.bitmap = bitmap
                    msg.distime = SystemClock.elapsedRealtime() - startTime
                }
            }

            // 设置指纹数据：仅在身份证已成功识别、且指纹字节非空时才写入。
            if (pucFPMsg.isNotEmpty() && msg != null) {
                // Fingerprint bytes are attached only after a branch produced a card, so an
                // unrecognised type drops them too.
                msg.fingerPrint = pucFPMsg
            }
            // Null here means the type character matched no branch.
            return msg
        } catch (e: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：" + e.message)
        }
        return null
    }

    // ========== 指纹位置映射 ==========

    /**
     * 指纹位置编号转名称。
     */
    fun fingerPositionName(position: Byte): String = when (position.toInt()) {
        // Codes 11 to 20 cover the right hand and then the left, each from thumb to little finger,
        // and 97 to 99 mark an uncertain position. Any other code yields an empty name, which
        // parseFingerprints uses to drop the entry.
        11 -> "右手拇指"
        12 -> "右手食指"
        13 -> "右手中指"
        14 -> "右手环指"
        15 -> "右手小指"
        16 -> "左手拇指"
        17 -> "左手食指"
        18 -> "左手中指"
        19 -> "左手环指"
        20 -> "左手小指"
        97 -> "右手不确定指位"
        98 -> "左手不确定指位"
        99 -> "其他不确定指位"
        else -> ""
    }

    // ========== SAM 卡 ID 解析 ==========

    /**
     * 解析 SAM 模块响应帧，返回 SAM 卡序列号。
     *
     * @param samSNResult SAM 模块返回的原始字节
     * @return SAM 卡 ID 字符串，解析失败返回空串
     */
    fun parseSamId(samSNResult: ByteArray): String {
        // Any exception, such as a failed hex parse, becomes the empty string, the same result as
        // a rejected frame.
        return try {
            // 长度大于26、第9字节为 0x90 且帧校验通过
            if (samSNResult.size > 26 && samSNResult[9] == 0x90.toByte() && isValidFrame(samSNResult)) {
                // 第10字节，补足2位
                var samId = ""
                // Bytes 10 and 12 are printed in decimal and left-padded to two digits, so a byte
                // of 5 becomes 05. Bytes 11 and 13 are skipped.
                var s = samSNResult[10].toInt().toString(10)
                if (s.length < 2) {
                    var temp = ""
                    for (y in 0 until 2 - s.length) temp += "0"
                    s = temp + s
                }
                samId += s
                // 第12字节，补足2位
                s = samSNResult[12].toInt().toString(10)
                if (s.length < 2) {
                    var temp = ""
                    for (y in 0 until 2 - s.length) temp += "0"
                    s = temp + s
                }
                samId += s

                // 14-18 字节（小端），补足8位
                var id = BytesUtils.bytesToHexString(samSNResult.copyOfRange(14, 18).reversedArray())
                // The four bytes are reversed so the hex text reads most significant first, then
                // parsed into a Long as an unsigned value. For 01 00 00 00 the text is 00000001,
                // the value is 1 and the padded piece is 00000001. Padding only adds zeros, so a
                // value over eight digits keeps its full length.
                s = java.lang.Long.parseLong(id, 16).toString()
                if (s.length < 8) {
                    var temp = ""
                    for (y in 0 until 8 - s.length) temp += "0"
                    s = temp + s
                }
                samId += s

                // 18-22 字节（小端），补足10位
                id = BytesUtils.bytesToHexString(samSNResult.copyOfRange(18, 22).reversedArray())
                // Ten digits hold any four-byte value, so this piece and the next always come out
                // exactly ten digits long.
                s = java.lang.Long.parseLong(id, 16).toString()
                if (s.length < 10) {
                    var temp = ""
                    for (y in 0 until 10 - s.length) temp += "0"
                    s = temp + s
                }
                samId += s

                // 22-26 字节（小端），补足10位
                id = BytesUtils.bytesToHexString(samSNResult.copyOfRange(22, 26).reversedArray())
                s = java.lang.Long.parseLong(id, 16).toString()
                if (s.length < 10) {
                    var temp = ""
                    for (y in 0 until 10 - s.length) temp += "0"
                    s = temp + s
                }
                samId += s

                // The result joins pieces of 2, 2, 8, 10 and 10 digits, 32 characters when no
                // piece overflows its width.
                samId
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    // ========== 指纹解析 ==========

    /**
     * 解析指纹数据字节，返回指纹列表。
     *
     * 数据长度为 7 的倍数时按 7 字节分段，否则为 512 的倍数时按 512 字节分段。
     *
     * @param data 原始指纹字节数据
     * @return 解析后的指纹列表，解析失败返回空列表
     */
    fun parseFingerprints(data: ByteArray): List<FingerPrintData> {
        // Entries are appended as they pass, so an exception partway through still returns those
        // found before it.
        val fingerList = mutableListOf<FingerPrintData>()
        try {
            if (data.isEmpty()) return fingerList
            var dataLen = 0
            // 7 is tested before 512, so a length divisible by both, such as 3584, is split into
            // 512 seven-byte pieces. A length that fits neither yields an empty list.
            if (data.size % 7 == 0) {
                dataLen = 7
            } else if (data.size % 512 == 0) {
                dataLen = 512
            }
            if (dataLen == 0) return fingerList
            val baseCount = data.size / dataLen
            for (i in 0 until baseCount) {
                val fpData = data.copyOfRange(i * dataLen, i * dataLen + dataLen)
                // A piece is kept only when byte 0 is 0x43, byte 4 is 0x01 and byte 5 names a
                // known finger position.
                if (fpData[0] == 0x43.toByte() && fpData[4] == 0x01.toByte()) {
                    // 第5字节为指位
                    val fingerId = fpData[5]
                    val fingerName = fpData[5].let { fingerPositionName(it) }
                    if (fingerName.isNotEmpty()) {
                        fingerList.add(FingerPrintData(fingerId, fingerName, fpData))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return fingerList
    }

    // ========== 帧切分 ==========

    /**
     * 将校验过的数据帧切分为 command(3B) + data(rest)。
     *
     * @param data 原始帧字节（含 header）
     * @return Pair(commandBytes, dataBytes)，帧无效返回 null
     */
    fun splitFrameParts(data: ByteArray): Pair<ByteArray, ByteArray>? {
        return try {
            // Validation comes first, so the length field read next is known to fit the buffer.
            if (!isValidFrame(data)) return null
            val frameLen = ((0xFF and data[5].toInt()) shl 8) + (0xFF and data[6].toInt())
            // A length below 4 is refused even for a valid frame, so a two-byte command such as
            // readIdCardCmd (length 3) returns null.
            if (frameLen < 4) return null // 至少 3 字节命令 + 1 字节校验
            // The frame spans 7 + frameLen bytes, so index 6 + frameLen is the checksum. The
            // exclusive end keeps it out of the data part.
            val dataEnd = 6 + frameLen // 最后一位是检验位
            // After the check above, this holds only for frameLen 4, where the three command bytes
            // at 7 to 9 are followed directly by the checksum.
            if (dataEnd <= 10) {
                Pair(data.copyOfRange(7, 10), ByteArray(0))
            } else {
                Pair(data.copyOfRange(7, 10), data.copyOfRange(10, dataEnd))
            }
        } catch (e: Exception) {
            null
        }
    }
}
