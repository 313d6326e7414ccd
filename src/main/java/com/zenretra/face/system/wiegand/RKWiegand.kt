/*
 * Adapts the generic Wiegand interface to the qZWiegand device from ESSystem, converting between
 * Wiegand type and bit length in both directions; string writes are first turned into bytes by
 * WiegandUtils.
 */
package com.zenretra.face.system.wiegand

import com.zenretra.face.basesystem.wiegand.IWiegand
import com.zenretra.face.basesystem.wiegand.IWiegandCallback
import com.zenretra.face.basesystem.wiegand.WiegandUtils
import com.zenretra.face.system.ESSystem

class RKWiegand : IWiegand {

    /**
     * Returns true without checking the device; each frame is forwarded with its reported length
     * mapped to a type, or to -1 if the length is not known.
     */
    override fun startRead(wiegandCallback: IWiegandCallback): Boolean {
        ESSystem.instance().qZWiegand.startReadingV2 { data, length ->
            wiegandCallback.onData(
                data,
                getWiegandTypeByLength(length)
            )
        }
        return true
    }

    override fun relase() {
        ESSystem.instance().qZWiegand.stopReading()
    }

    override fun writeByteArray(byteArray: ByteArray, wiegandType: Int): Boolean {
        return ESSystem.instance().qZWiegand.writeV2(byteArray, getLengthByWiegandType(wiegandType))
    }

    override fun writeString(content: String, wiegandType: Int): Boolean {
        // A non-numeric string gives a null Long here; if WiegandUtils returns null, the write
        // ends with false before the device is touched.
        val data = WiegandUtils.longToBytesBig(content.toLongOrNull(), wiegandType)
        if (data == null) {
            return false
        }
        return ESSystem.instance().qZWiegand.writeV2(data, getLengthByWiegandType(wiegandType))
    }

    private fun getLengthByWiegandType(wiegandType: Int): Int {
        return when (wiegandType) {
            26 -> 26
            32 -> 32
            34 -> 34
            37 -> 37
            else -> -1
        }
    }

    private fun getWiegandTypeByLength(length: Int): Int {
        // Only the low byte of the length is compared, so a length of 282 (256 + 26) also maps to
        // 26.
        return when (length.toByte()) {
            26.toByte() -> 26
            32.toByte() -> 32
            34.toByte() -> 34
            37.toByte() -> 37
            else -> -1
        }
    }


}
