package org.evlanex.serial

interface ISerialDataCallback {

    /**
     * 直接接收串口返回的数据
     * @param data
     * @param offset
     * @param len
     * @return int 默认返回 0
     */
    fun onData(data: ByteArray?, offset: Int, len: Int): Int {
        onSimpleData(data, offset, len)
        return 0
    }

    /**
     * 只返回简单的data数据
     * @param data
     * @param offset
     * @param len
     */
    fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {}
}
