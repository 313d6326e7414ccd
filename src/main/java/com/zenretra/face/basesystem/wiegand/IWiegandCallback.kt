/*
 * IWiegand.startRead delivers read data, possibly null, with its type here.
 */
package com.zenretra.face.basesystem.wiegand

interface IWiegandCallback {

    fun onData(data: ByteArray?, wiegandType: Int)

}
