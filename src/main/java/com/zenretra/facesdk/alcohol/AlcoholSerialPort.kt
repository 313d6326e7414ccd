/*
 * Owns the serial link to the alcohol tester. openSerialPort builds a MySerial at 115200 baud
 * whose callback turns each incoming frame into an AlcoholResult for the caller. The send methods
 * write fixed frames that all begin with 0x0C 0x0A and end with 0xCC 0xCC. Every write goes
 * through the nullable mMySerial, so nothing is sent before opening or after closing.
 */
package com.zenretra.facesdk.alcohol

import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort
import com.zenretra.facesdk.utils.log.logInfo
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial
import org.evlanex.serial.utils.bytesArrayToHexStr

class AlcoholSerialPort {


    private var mMySerial: MySerial? = null

    /**
     * 打开串口
     * @param alcoholCallBack [IAlcoholCallBack] 返回回调
     * @param serialPath [String] 设置串口地址
     */
    fun openSerialPort(alcoholCallBack: IAlcoholCallBack, serialPath: String = ESSerialPort.tTlPort) {
        // Closes any port left from an earlier call, so reopening with a new path or callback does
        // not leave the old one open.
        mMySerial?.closePort()
        mMySerial = MySerial.Builder()
            .setSerialPath(serialPath)
            .setBaudRate(115200)
            .setCallback(object : ISerialDataCallback {
                override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                    if (data == null) {
                        return
                    }
                    // The split and join below drop any spaces, so each byte becomes exactly two
                    // hex characters and a substring offset divided by two gives the byte index.
                    // The !! throws if the helper returns null.
                    val result = bytesArrayToHexStr(data, offset, len)!!
                    val builder = StringBuilder()
                    result.split(" ").forEach {
                        if (it.isNotEmpty()) {
                            builder.append(it)
                        }
                    }
                    // Characters 6 to 8 are the fourth byte, the frame type; for hex 0C0A07A01E
                    // the pair "A0" gives 160, RESULT_TYPE_SET_TIME_RESULT. A frame needs at least
                    // four bytes or substring throws.
                    val type = builder.substring(6, 8).toInt(radix = 16)

                    when (type) {
                        IAlcoholCallBack.RESULT_TYPE_PREPARATION,
                        IAlcoholCallBack.RESULT_TYPE_START_SCAVENGING,
                        IAlcoholCallBack.RESULT_TYPE_IN_SCAVENGING,
                        IAlcoholCallBack.RESULT_TYPE_SCAVENGING_ERROR,
                        IAlcoholCallBack.RESULT_TYPE_SCAVENGING_END -> {
                            alcoholCallBack.onReadResult(
                                AlcoholResult(
                                    type = type
                                )
                            )
                        }
                        IAlcoholCallBack.RESULT_TYPE_SCAVENGING_RESULT,
                        IAlcoholCallBack.RESULT_TYPE_CLEAR_RESULT -> {
                            // The reading is the fifth and sixth bytes taken as one big-endian
                            // value: "0032" gives 50, so these frames need at least six bytes.
                            val result = builder.substring(8, 12).toInt(radix = 16)
                            alcoholCallBack.onReadResult(
                                AlcoholResult(
                                    type = type,
                                    result = result
                                )
                            )
                            logInfo("检测结果 ： $result mg/100ml")
                        }
                        IAlcoholCallBack.RESULT_TYPE_SET_TIME_RESULT -> {
                            // Only the fifth byte is read: "1E" gives 30 seconds.
                            val time = builder.substring(8, 10).toInt(radix = 16)
                            alcoholCallBack.onReadResult(
                                AlcoholResult(
                                    type = type,
                                    result = time
                                )
                            )
                            logInfo("设置吹气时长 ： $time s")
                        }
                        else -> {
                            // Any other type, including RESULT_TYPE_DETECTION_END, is passed on
                            // with type only and no result.
                            alcoholCallBack.onReadResult(
                                AlcoholResult(
                                    type = type
                                )
                            )
                        }
                    }
                }

            })
            .build()
        // The port is opened only after the builder has attached the callback.
        mMySerial!!.openPort()
    }

    /**
     * 关闭串口
     */
    fun closeSerialPort() {
        mMySerial?.closePort()
        // Nulling the field turns later send calls into no-ops until openSerialPort runs again.
        mMySerial = null
    }

    /**
     * 开始准确吹气测试
     */
    fun sendAccurateTesting() {
        val byteArray = byteArrayOf(0x0C, 0x0A, 0x06, 0x02, 0xCC.toByte(), 0xCC.toByte())
        mMySerial?.writePort(byteArray)
    }

    /**
     * 标准吹气
     */
    fun sendStandard() {
        val byteArray = byteArrayOf(
            0x0C, 0x0A, 0x07, 0xB0.toByte(), 0x50, 0xCC.toByte(), 0xCC.toByte()
        )
        mMySerial?.writePort(byteArray)
    }

    /**
     * 开始快速吹气测试
     */
    fun sendFastTesting() {
        val byteArray = byteArrayOf(0x0C, 0x0A, 0x06, 0x0B, 0xCC.toByte(), 0xCC.toByte())
        mMySerial?.writePort(byteArray)
    }

    /**
     * 停止测试命令
     */
    fun sendStopTesting() {
        val byteArray = byteArrayOf(0x0C, 0x0A, 0x06, 0x08, 0xCC.toByte(), 0xCC.toByte())
        mMySerial?.writePort(byteArray)
    }

    /**
     * 修改吹气测试时长
     * @param time [Int] 单位 s
     */
    fun changeTestTime(time: Int) {
        // time.toByte keeps only the low 8 bits, so a value above 255 wraps: 300 is sent as 44.
        val byteArray = byteArrayOf(
            0x0C, 0x0A, 0x07, 0xA0.toByte(), time.toByte(), 0xCC.toByte(), 0xCC.toByte()
        )
        val result = mMySerial?.writePort(byteArray)
        // The writePort return value is only logged, and nothing else depends on it.
        logInfo("修改吹气时长返回结果 ${result.toString()}")
    }


    /**
     * 清空测试结果
     */
    fun getClearResult() {
        val byteArray = byteArrayOf(
            0x0C, 0x0A, 0x06, 0x30, 0xCC.toByte(), 0xCC.toByte()
        )
        mMySerial?.writePort(byteArray)
    }

}
