/*
 * Lazily creates one shared ESWiegand per process and hands it out as a writer or a card reader.
 * Each getter builds the instance if absent and marks its side in use. Each release marks its side
 * free, and the device is released and dropped only when both sides are free. After that, a getter
 * builds a fresh one.
 */
package com.zenretra.facesdk.icidconnection.wiegand

import com.zenretra.facesdk.icidconnection.iccard.ICardRead
import java.util.concurrent.atomic.AtomicBoolean

class ESWeigandManager private constructor() {

    companion object {
        @Volatile
        private var INSTANCE: ESWeigandManager? = null
        @JvmStatic
        fun instance(): ESWeigandManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ESWeigandManager().also { INSTANCE = it }
            }
        }
    }

    private var mIESSerialPort: IESWiegand? = null
    private val mReleaseRead = AtomicBoolean(true)
    private val mReleaseWrite = AtomicBoolean(true)
    val wiegandWrite: IWiegandWrite
        get() {
            initWiegand()
            mReleaseWrite.set(false)
            return mIESSerialPort!!
        }
    val cardRead: ICardRead
        get() {
            initWiegand()
            mReleaseRead.set(false)
            return mIESSerialPort!!
        }

    fun releaseRead() {
        mReleaseRead.set(true)
        release()
    }

    fun releaseWrite() {
        mReleaseWrite.set(true)
        release()
    }

    fun releaseAll(){
        mReleaseRead.set(true)
        mReleaseWrite.set(true)
        release()
    }

    private fun initWiegand() {
        mIESSerialPort ?: also {
            mIESSerialPort = ESWiegand()
        }
    }

    private fun release() {
        // For example, releaseRead while a writer is held leaves the device open.
        if (mReleaseRead.get() && mReleaseWrite.get()) {
            mIESSerialPort?.release()
            mIESSerialPort = null
        }
    }
}
