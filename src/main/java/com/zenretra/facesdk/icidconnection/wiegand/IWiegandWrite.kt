/*
 * Wiegand output as raw bytes or a string, each reporting success as a Boolean, and also
 * releasable.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.icidconnection.iccard.IRelease

interface IWiegandWrite : IRelease {

    fun writeByteArray(byteArray: ByteArray, wiegandType: Int):Boolean

    fun writeString(content: String, wiegandType: Int):Boolean
}
