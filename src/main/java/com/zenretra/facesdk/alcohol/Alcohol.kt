/*
 * Singleton front for a breath-alcohol tester in which every method forwards to one
 * AlcoholSerialPort. An init overload must run before any test or settings command, because sends
 * made while the port is closed do nothing. release closes the port, and a later init can reopen
 * it.
 */
package com.zenretra.facesdk.alcohol

import com.zenretra.facesdk.icidconnection.serialport.ESSerialPort

class Alcohol private constructor() {

    private val mAlcoholSerialPort = AlcoholSerialPort()

    fun init(alcoholCallBack: IAlcoholCallBack) {
        mAlcoholSerialPort.openSerialPort(alcoholCallBack, ESSerialPort.tTlPort)
    }

    /**
     * Same as the first overload, but uses the given device path instead of ESSerialPort.tTlPort.
     */
    fun init(alcoholCallBack: IAlcoholCallBack, serialPath: String) {
        mAlcoholSerialPort.openSerialPort(alcoholCallBack, serialPath)
    }

    /**
     * 开始准确吹气测试
     */
    fun startAccurateDetection() {
        mAlcoholSerialPort.sendAccurateTesting()
    }

    /**
     * 标准吹气
     */
    fun sendStandard() {
        mAlcoholSerialPort.sendStandard()
    }

    /**
     * 开始快速吹气测试
     */
    fun startFastDetection() {
        mAlcoholSerialPort.sendFastTesting()
    }

    fun stopDetection() {
        mAlcoholSerialPort.sendStopTesting()
    }

    /**
     * 修改吹气测试时长
     */
    fun changTestTime(time: Int) {
        mAlcoholSerialPort.changeTestTime(time)
    }

    /**
     * 清空测试结果
     */
    fun getClearResult() {
        mAlcoholSerialPort.getClearResult()
    }

    fun release() {
        mAlcoholSerialPort.closeSerialPort()
    }

    companion object {

        @Volatile
        private var INSTANCE: Alcohol? = null

        @JvmStatic
        fun instance(): Alcohol {
            // The volatile field lets the first check skip the lock, and the second null check
            // inside synchronized stops two threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Alcohol().also { INSTANCE = it }
            }
        }
    }
}
