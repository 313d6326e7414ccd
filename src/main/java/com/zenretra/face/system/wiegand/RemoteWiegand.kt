/*
 * Wiegand backend that supports nothing: reading and both writes always return false, and release
 * does nothing.
 */
package com.zenretra.face.system.wiegand

import com.zenretra.face.basesystem.wiegand.IWiegand
import com.zenretra.face.basesystem.wiegand.IWiegandCallback

class RemoteWiegand : IWiegand {
    override fun startRead(wiegandCallback: IWiegandCallback): Boolean {
        return false
    }

    override fun relase() {
    }

    override fun writeByteArray(byteArray: ByteArray, wiegandType: Int): Boolean {
        return false
    }

    override fun writeString(content: String, wiegandType: Int): Boolean {
        return false
    }
}
