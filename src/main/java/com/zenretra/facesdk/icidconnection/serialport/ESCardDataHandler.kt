/*
 * Parses a serial-port card reply, already split into hex byte strings, into a card number and a
 * read type. It checks the status byte at index 2 and the length byte at index 3. It then uses the
 * length and the type byte at index 4 to pick which bytes hold the card number, joins those hex
 * strings and checks the joined length. On success it reports through the callback and returns
 * true; any failed check returns false with no callback.
 */
package com.zenretra.facesdk.icidconnection.serialport

import com.zenretra.facesdk.utils.log.logInfo

/**
 * 串口数据 读卡 参数处理
 * */
object ESCardDataHandler {

    /**
     * 身份证或ic卡终端请求信息数据处理
     * @param result 已经被拆开的数组 例如 ：  [02, 18, 00, 0A, 02, 47, 00, 00, 00, 00, 00, 00, 00, 4F, E4, 83] 这种格式
     * @param callback 回调卡号、原始数据与读卡类型
     * */
    fun paramsICOrIDCard(
        result: List<String>, byteArray: ByteArray,
        callback: (cardNo: String, byteArray: ByteArray, readType: Int) -> Unit
    ): Boolean {
        val size = result.size
        // The list needs at least five items, because indexes 2 and 4 are read here unguarded; an
        // unparsable type byte becomes -1.
        val readCardSuccess = result[2]
        val realCardStatusCode = (result[4].toIntOrNull(16) ?: -1)
        //状态码不为0 直接返回失败
        if (readCardSuccess != "00"){return false}
        // An unparsable length becomes 0, which fails the mode selection below; the sample reply
        // has 16 items and length 0A, which is 10, so it passes this check.
        val endIndex = (result[3].toLongOrNull(16) ?: 0)
        //长度超出返回数据范围 直接返回失败
        if (endIndex >= size - 1){
            return false
        }
        //循环卡号
        val stringBuilder = StringBuilder()
        //开始
        var startIndex = 0L
        //结束
        var endIndex1 = 0L
        var cardStatusCode = -1
        // Worked slices: length 5 reads bytes 5 to 8. Length 9 with type 0x44 reads bytes 6 to 12,
        // read type 2. Length 8 or 12 with 0x44 reads from byte 5, read type 1. Any other type
        // reads from byte 8 up to length+4. The sample length 10 is none of these, so it returns
        // false.
        when (endIndex) {
            5L -> {
                startIndex = 5L
                endIndex1 = endIndex + startIndex - 1
            }
            8L, 9L ,12L-> {
                when(realCardStatusCode){
                    0x44->{
                        when(endIndex){
                            9L->{
                                startIndex = 6
                                endIndex1 = endIndex + startIndex - 2
                                cardStatusCode = 2
                            }
                            else->{
                                startIndex = 5L
                                endIndex1 = endIndex + startIndex - 1
                                cardStatusCode = 1
                            }
                        }
                    }
                    else->{
                        startIndex = 8L
                        endIndex1 = endIndex + startIndex - 4
                    }
                }
            }

            else->{
                //未知模式 不拼接卡号
                return false
            }
        }
        //逐个拼接（计算长度）
        for (index in startIndex until endIndex1) {
            val index1 = index.toInt()
            //这个数值 超过了卡的范围 就允许不读了
            val e: String = if (index1 < 0 || index1 > result.lastIndex) "" else result[index1]
            stringBuilder.append(e)
        }

        //拿到卡号
        val cardNo = stringBuilder.toString()
        logInfo("卡号：$cardNo")
        //长度错误也扫码失败
        if (cardNo.length.toLong() != ((endIndex1-startIndex) * 2L)) {
            return false
        } else {
            if (cardStatusCode == -1) {
                // When no 0x44 branch set the read type, a type byte of 4 or 8 gives 0 and any
                // other value gives 100.
                cardStatusCode = if (realCardStatusCode == 4 || realCardStatusCode == 8) 0 else 100
            }
            callback(cardNo, byteArray, cardStatusCode)
            return true
        }

    }

}
