/*
 * Contract for a Wiegand port: write data as bytes or text in a chosen format, receive input
 * through a callback, and release the port.
 */
package com.zenretra.face.basesystem.wiegand

interface IWiegand {

    /**
     * 写入韦根数据，wiegandType 取 WIEGAND_TYPE_26, WIEGAND_TYPE_32, WIEGAND_TYPE_34, WIEGAND_TYPE_37
     */
    fun writeByteArray(byteArray: ByteArray, wiegandType: Int): Boolean

    fun writeString(content: String, wiegandType: Int): Boolean

    /**
     * 开始读取韦根输入，数据通过 [wiegandCallback] 回调
     */
    fun startRead(wiegandCallback: IWiegandCallback): Boolean

    /**
     * 释放资源
     */
    fun relase()

    /**
     * Each constant's value equals its bit count, and WiegandUtils.longToBytesBig sizes its output
     * from these values.
     */
    companion object {

        /**
         * 26 位韦根格式
         */
        const val WIEGAND_TYPE_26 = 26

        /**
         * 32 位韦根格式
         */
        const val WIEGAND_TYPE_32 = 32

        /**
         * 34 位韦根格式
         */
        const val WIEGAND_TYPE_34 = 34

        /**
         * 37 位韦根格式
         */
        const val WIEGAND_TYPE_37 = 37

    }

}
