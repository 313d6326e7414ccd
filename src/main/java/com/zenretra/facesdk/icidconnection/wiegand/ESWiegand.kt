/*
 * Adapts the application-wide wiegand device to the reader and writer interfaces. Writes and
 * release pass straight through, and reads convert each received frame to a hex string before
 * reporting it with the raw bytes and type.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.face.basesystem.wiegand.IWiegandCallback
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.icidconnection.iccard.IReadCardCallback
import com.zenretra.facesdk.icidconnection.iccard.ReadCardResult
import com.zenretra.facesdk.utils.log.sysPrint

class ESWiegand : IESWiegand {


    override fun startRead(readCardCallback: IReadCardCallback): Boolean {
        FaceSdkApplication.wiegand.startRead(object : IWiegandCallback {
            override fun onData(bs: ByteArray?, wiegandType: Int) {
                // Null frames are dropped without calling back.
                if (bs == null) return
                var s = try {
                    // Treats the bytes as one unsigned big-endian number. For example, [0x01,
                    // 0xA2] gives 1*256+162=418, reported as "1a2". An empty array fails at bs[0],
                    // and the catch reports an empty string instead.
                    var value = (bs[0].toLong() and 0xffL)
                    for (i in 1 until bs.size) {
                        value = value * 256 + (bs[i].toLong() and 0xffL)
                    }
                    value.toString(16)
                } catch (e: Exception) {
                    e.printStackTrace()
                    e.sysPrint()
                    ""
                }
                readCardCallback.onReadResult(ReadCardResult(s, bs, wiegandType))
            }
        })
        // Returns true whatever the underlying startRead does.
        return true
    }

    /**
     * Stopping reads goes through release, the same call that frees the device.
     */
    override fun stopRead() {
        release()
    }

    override fun writeByteArray(byteArray: ByteArray, wiegandType: Int): Boolean {
        return FaceSdkApplication.wiegand.writeByteArray(byteArray, wiegandType)
    }

    override fun writeString(content: String, wiegandType: Int): Boolean {
        return FaceSdkApplication.wiegand.writeString(content, wiegandType)
    }

    override fun release() {
        FaceSdkApplication.wiegand.relase()
    }

}
