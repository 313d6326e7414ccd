/*
 * Singleton front end for a serial fingerprint module. init opens the AsyncFingerprint, starts a
 * dedicated HandlerThread and creates the matcher; enrollment work is then posted to that thread's
 * Handler, which is also handed to the matcher. Because the device, the handler and the matcher
 * are shared, init must run before startEntry or startMatch. release stops both activities, quits
 * the thread and closes the device. Template calls forward to the matcher and return null when no
 * matcher exists; clear returns false in that case.
 */
package com.zenretra.facesdk.fingerprint

import android.os.Handler
import android.os.HandlerThread
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintEntryListener
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintMatchListener
import com.zenretra.facesdk.fingerprint.serialport.AsyncFingerprint
import com.zenretra.facesdk.handler.SafeRunnable

class Fingerprint private constructor() {

    private val mAsyncFingerprint = AsyncFingerprint()

    /**
     * Calling startEntry before init fails when it reads this uninitialized handler.
     */
    private lateinit var mWorkHandler: Handler
    private var mHandlerThread: HandlerThread? = null

    private var mFingerprintMatch: FingerprintMatch? = null
    private var mFingerprintEntry: FingerprintEntry? = null

    @JvmOverloads
    fun init(loadFingerprintRunnable: SafeRunnable? = null) {
        mAsyncFingerprint.open()

        mHandlerThread = HandlerThread(FINGERPRINT_THREAD_NAME)
        mHandlerThread!!.start()
        mWorkHandler = Handler(mHandlerThread!!.looper)
        mFingerprintMatch = FingerprintMatch(mAsyncFingerprint)

        // The optional loader runs on the worker thread and is queued ahead of any entry work
        // posted later.
        loadFingerprintRunnable?.let {
            mWorkHandler.post(it)
        }
    }

    fun test() {
        mAsyncFingerprint.SetBandTo115200()
    }

    fun release() {
        stopEntry()
        stopMatch()
        // Only the matcher is dropped here, so after release startMatch throws until init runs
        // again.
        mFingerprintMatch = null
        mHandlerThread?.quit()
        mAsyncFingerprint.close()
    }

    /**************************录入**************************/
    fun startEntry(isRetry: Boolean, listener: OnFingerprintEntryListener) {
        // The entry object is created lazily and reused until stopEntry clears it.
        if (mFingerprintEntry == null) {
            mFingerprintEntry = FingerprintEntry(mAsyncFingerprint)
        }
        mFingerprintEntry!!.startEntry(isRetry, mWorkHandler, listener)
    }

    fun stopEntry() {
        mFingerprintEntry?.stopEntry()
        mFingerprintEntry = null
    }

    /**************************匹配**************************/
    fun startMatch(listener: OnFingerprintMatchListener) {
        mFingerprintMatch!!.startMatch(mWorkHandler, listener)
    }

    fun stopMatch() {
        mFingerprintMatch?.stopMatch()
    }

    /**
     * 设置需要比对的指纹模板
     *
     * @param template 指纹模板<用户ID, 指纹数据>
     */
    fun setMatchTemplate(template: HashMap<String, ByteArray>): Boolean? {
        return mFingerprintMatch?.setFingerprintTemplate(template)
    }

    fun addFingerprintTemplate(fingerprintKey: String, fingerprint: ByteArray): Boolean? {
        return mFingerprintMatch?.addFingerprintTemplate(fingerprintKey, fingerprint)
    }

    fun deleteFingerprintTemplate(fingerprintKey: String): ByteArray? {
        return mFingerprintMatch?.deleteFingerprintTemplate(fingerprintKey)
    }

    fun clearFingerprintTemplate(): Boolean {
        return mFingerprintMatch?.clearFingerprintTemplate() ?: false
    }

    companion object {

        /** 指纹线程名称 */
        const val FINGERPRINT_THREAD_NAME = "Fingerprint"

        /** 获取图像 */
        const val ACTION_GET_IMAGE = 1

        /** 上传图像 */
        const val ACTION_UP_IMAGE = 2

        /** 根据原始图像生成指纹特征 */
        const val ACTION_GEN_CHAR = 3

        /** 合成模版 */
        const val ACTION_REG_MODEL = 4

        /** 上传特征模板 */
        const val ACTION_UP_CHAR = 5

        @Volatile
        private var INSTANCE: Fingerprint? = null

        @JvmStatic
        fun instance(): Fingerprint {
            // Double-checked locking on the volatile field yields one instance even when the first
            // calls arrive concurrently.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Fingerprint().also {
                    INSTANCE = it
                }
            }
        }
    }
}
