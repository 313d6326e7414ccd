/*
 * Holds one shared RS485 serial port that serves both card reading and sector writing, handed out
 * as ICardRead and ISerialPortWrite views of the same object. Each getter creates the port on
 * first use and clears its own release flag. The port is closed and dropped only once both the
 * read and write flags are set again, so one side releasing does not close the port while the
 * other still uses it. instance() gives one shared manager through double-checked locking.
 */
package com.zenretra.facesdk.icidconnection.serialport

import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.ESGTUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RS485 串口 管理
 */
class SerialPort485Manager private constructor() {
    private var mISerialPort:ISerialPort? = null
    private val mReleaseRead = AtomicBoolean(true)
    private val mReleaseWrite = AtomicBoolean(true)
    fun getSerialPortWrite():ISerialPortWrite{
        initIICCard()
        mReleaseWrite.set(false)
        // Both getters return the same cached port object.
        return mISerialPort as ISerialPortWrite
    }

    fun getCardRead():ICardRead{
        initIICCard()
        mReleaseRead.set(false)
        return mISerialPort as ICardRead
    }

    fun releaseRead(){
        mReleaseRead.set(true)
        release()
    }
    fun releaseWrite(){
        mReleaseWrite.set(true)
        release()
    }
    fun releaseAll(){
        mReleaseRead.set(true)
        mReleaseWrite.set(true)
        release()
    }
    private fun release(){
        // Close only when neither the reader side nor the writer side still holds the port.
        if (mReleaseRead.get() && mReleaseWrite.get()){
            mISerialPort?.release()
            mISerialPort = null
        }
    }

    private fun initIICCard(){
        if (mISerialPort == null){
            mISerialPort = ESSerialPort(ESSerialPort.getRS485PortRK())
            if (ESFaceUtils.isGTR229()){
                // On devices where isGTR229() is true, enable2290485() runs once, when the port is
                // created.
                ESGTUtils.enable2290485()
            }
        }
    }




    companion object{
        @Volatile var INSTANCE: SerialPort485Manager?  = null
        @JvmStatic
        fun instance(): SerialPort485Manager {
            return INSTANCE?:synchronized(this){
                INSTANCE?:SerialPort485Manager().also {
                    INSTANCE = it
                }
            }
        }
    }

}
