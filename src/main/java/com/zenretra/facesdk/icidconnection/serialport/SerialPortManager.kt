/*
 * A shared manager for reading M1 or ID cards and writing M1 sectors over a serial port, used by
 * several pages at once. getCardRead picks the reader: IDICManager's reader when the module type
 * is MODULE_TYPE_ID_IC, otherwise a cached ESSerialPort tied to its CardSectorInfo. Two flags
 * track whether the reading and writing sides have let go. release stops reading once the read
 * flag is set and frees the port objects only when both flags are set. The write getter goes
 * through the read path first, so writes use the current reader object.
 */
package com.zenretra.facesdk.icidconnection.serialport

import android.app.Activity
import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import com.zenretra.facesdk.icidconnection.iccard.ISerialPort
import com.zenretra.facesdk.icidconnection.idcard.IDCardModuleType
import com.zenretra.facesdk.icidconnection.idcard.idCardModuleType
import com.zenretra.facesdk.icidconnection.idic.IDICManager
import com.zenretra.facesdk.icidconnection.serialport.bean.CardSectorInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 串口M1卡读卡管理类
 */
class SerialPortManager private constructor() {
    /**
     * The reader handed out last; it can be the IDIC reader or the same object as
     * mReadCardSerialPort.
     */
    private var mICardRead: ICardRead? = null
    //读串口对象
    private var mReadCardSerialPort: ISerialPort? = null
    //是否已经释放读（因为这个类是单例，多个页面共用一个对象，所以需要区分哪个页面不用了释放）
    private val mReleaseRead = AtomicBoolean(true)
    /**
    * 是否已经释放写（因为这个类是单例，多个页面共用一个对象，所以需要区分哪个页面不用了释放）
    * */
    private val mReleaseWrite = AtomicBoolean(true)
    fun getSerialPortWrite(activity: Activity):ISerialPortWrite?{
        getCardRead(activity)
        mReleaseWrite.set(false)
        // Returns null when the current reader is not an ISerialPort.
        return (mICardRead as? ISerialPort) as ISerialPortWrite?
    }

    fun getCardRead(activity:Activity):ICardRead{
        if (idCardModuleType== IDCardModuleType.MODULE_TYPE_ID_IC){
            //IC id卡
            mICardRead = IDICManager.instance().getICCardRead(activity)
        }else{
            // Reuses the sector settings of the existing port, so this overload keeps the last
            // sector and block setup, or null when no port exists yet.
            val cardSectorInfo = (mReadCardSerialPort as? ESSerialPort)?.cardSectorInfo
            mICardRead = getSerialPortReadCard(cardSectorInfo) as ICardRead
        }
        mReleaseRead.set(false)
        return mICardRead as ICardRead
    }

    /**配置扇区（密码）与 块（信息）  进行读*/
    fun getCardRead(cardSectorInfo:CardSectorInfo):ICardRead{
        mICardRead?.let {
            // A reader that is not an ESSerialPort, such as the IDIC one, is stopped before it is
            // replaced; getSerialPortReadCard handles an existing ESSerialPort.
            if (it !is ESSerialPort){
                it.stopRead()
            }
        }
        mICardRead = getSerialPortReadCard(cardSectorInfo) as ICardRead
        mReleaseRead.set(false)
        return mICardRead as ICardRead
    }


    /**释放读卡对象*/
    fun releaseRead(){
        mReleaseRead.set(true)
        release()
    }

    /**释放写卡*/
    fun releaseWrite(){
        mReleaseWrite.set(true)
        release()
    }

    /**释放所有 读 和 写*/
    fun releaseAll(){
        mReleaseRead.set(true)
        mReleaseWrite.set(true)
        release()
    }


    /**
     * 获取串口 读对象， 这个是读 M1 卡 或者id卡
     * @param cardSectorInfo 默认null
     * */
    private fun getSerialPortReadCard(cardSectorInfo:CardSectorInfo? = null):ISerialPort{
        //两次进来 对象一样，啥也不干
        //两次不一样，则需要释放，保证 扇区 块 都一样。
        (mReadCardSerialPort as? ESSerialPort)?.let {
            // A null cardSectorInfo keeps the existing port; only a non-null value that is not
            // equal to the current one closes it and builds a new port.
            if (cardSectorInfo != null && it.cardSectorInfo != cardSectorInfo){
                it.release()
                mReadCardSerialPort = null
            }
        }
        if (mReadCardSerialPort == null){
            mReadCardSerialPort =  ESSerialPort(cardSectorInfo = cardSectorInfo)
        }
        return mReadCardSerialPort!!
    }


    private fun release(){
        // The read flag alone is enough to stop reading, even while a writer still holds the
        // object.
        if (mReleaseRead.get()) {
            mICardRead?.stopRead()
        }
        if (mReleaseRead.get() && mReleaseWrite.get()){
            (mICardRead as? ISerialPort)?.release()
            // This is a reference check, so the port is not released twice when it is the same
            // object as the reader.
            if (mReadCardSerialPort !== mICardRead) {
                mReadCardSerialPort?.release()
            }
            mICardRead = null
            mReadCardSerialPort = null
        }
    }







    companion object{
        @Volatile var INSTANCE: SerialPortManager?  = null
        @JvmStatic
        fun instance(): SerialPortManager {
            // The second null check inside the lock, with @Volatile, keeps two threads from each
            // creating an instance.
            return INSTANCE?:synchronized(this){
                INSTANCE?:SerialPortManager().also {
                    INSTANCE = it
                }
            }
        }
    }
}
