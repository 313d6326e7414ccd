package com.zenretra.facesdk.icidconnection.serialport

import com.zenretra.facesdk.icidconnection.iccard.IRelease
import com.zenretra.facesdk.icidconnection.serialport.bean.WriteCardInfo
import com.zenretra.facesdk.icidconnection.serialport.bean.WritePasswordInfo

/**
 * 串口队一张M1卡数据写入
 */
interface ISerialPortWrite :IRelease{
    /**写M1卡某扇区密码
     * @param resultCallback 结果回调
     * */
    fun writeSectorPassword(passwordInfo: WritePasswordInfo, resultCallback: IWriteSectorCallback): Boolean

    /**
     * 向某扇区某字节写入
     * @param resultCallback 结果回调
     * */
    fun writeSector(cardInfo: WriteCardInfo, resultCallback: IWriteSectorCallback): Boolean

    //写可回显字符串
    fun writeString(content:String):Boolean

    //写字节数组
    fun writeByteArray(byteArray: ByteArray):Boolean
}
