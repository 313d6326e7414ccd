/*
 * Enrolls a fingerprint on the module. The finger is captured twice, into buffers 1 and 2; the
 * captures are merged into a template, and the template bytes go to the listener. startEntry posts
 * a single loop to the worker handler, which retries extract every 100 ms while isRetry is set and
 * stopEntry has not been called. Each module step reports its code and a message through
 * onUpdateState.
 */
package com.zenretra.facesdk.fingerprint

import android.os.Handler
import android.os.SystemClock
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintEntryListener
import com.zenretra.facesdk.fingerprint.serialport.AsyncFingerprint

/**
 * 录入指纹特征
 */
class FingerprintEntry(private val mAsyncFingerprint: AsyncFingerprint) {

    companion object {
        /** 提取失败 */
        const val GET_IMAGE_RESULT_EXTRACT_FAILURE = 100

        /** 请抬起手指 */
        const val GET_IMAGE_RESULT_LIFT = 101

        /** 请再次放下手指 */
        const val GET_IMAGE_RESULT_PUT_DOWN_AGAIN = 102
    }

    /** 模块缓冲区  */
    private var mEntryBufferId = 1

    /** 未检测到手指的次数 */
    private var mNoFingersCount = 0

    /** 停止录入指纹 */
    @Volatile
    private var isStopEntry: Boolean = false

    private var mListener: OnFingerprintEntryListener? = null

    fun startEntry(isRetry: Boolean, workHandler: Handler, listener: OnFingerprintEntryListener) {
        mListener = listener
        resetExtract()
        isStopEntry = false
        workHandler.post {
            // With isRetry false, extract runs exactly once; the loop also ends as soon as extract
            // succeeds.
            while (!extract() && isRetry && !isStopEntry) { //防止出现死循环
                SystemClock.sleep(100)
            }
        }
    }

    fun stopEntry() {
        isStopEntry = true
        // Clearing the listener silences callbacks from an extract still running on the worker
        // thread.
        mListener = null
    }

    /**
     * 录入指纹
     *
     * @return  true:成功提取到指纹数据 false:失败
     */
    private fun extract(): Boolean {
        var getImageResult = mAsyncFingerprint.PSGetImage()
        // 因为需要录入两遍同一个指纹，两次按下的都是同一只手指,判断时请注意顺序
        if (mEntryBufferId == 2) {
            // On the second press, code 0 is accepted only after five no-finger reads. Before that
            // it is reported with its lift-finger message and the image is discarded, so the
            // finger must be lifted first.
            when (getImageResult) {
                0 -> if (mNoFingersCount < 5) {
                    callback(Fingerprint.ACTION_GET_IMAGE, getImageResult)
                    return false
                }
                // The first four no-finger reads return silently. From the fifth read on, the code
                // becomes GET_IMAGE_RESULT_PUT_DOWN_AGAIN (102), which is reported and fails the
                // attempt.
                2 -> {
                    mNoFingersCount++
                    if (mNoFingersCount < 5) { // 连续5次没有检测到手指才提示再次放下手指
                        return false
                    } else {
                        getImageResult = GET_IMAGE_RESULT_PUT_DOWN_AGAIN
                    }
                }
            }
        }
        callback(Fingerprint.ACTION_GET_IMAGE, getImageResult)
        if (getImageResult != 0) {
            return false
        }

        val genCharResult = mAsyncFingerprint.PSGenChar(mEntryBufferId)
        callback(Fingerprint.ACTION_GEN_CHAR, genCharResult)
        if (genCharResult != 0) {
            return false
        }
        // Once the first capture is stored, the code switches to buffer 2 and recurses for the
        // second press within the same call.
        if (mEntryBufferId == 1) {
            mEntryBufferId = 2
            return extract()
        }

        val regModelResult = mAsyncFingerprint.PSRegModel()
        callback(Fingerprint.ACTION_REG_MODEL, regModelResult)
        if (regModelResult != 0) {
            // A failed merge discards both captures, so the next attempt starts again at buffer 1.
            resetExtract()
            return false
        }

        val upChar: ByteArray? = mAsyncFingerprint.PSUpChar()
        if (upChar != null) {
            mListener?.onExtractSuccess(upChar)
        } else {
            mListener?.onUpdateState(Fingerprint.ACTION_UP_CHAR, "指纹提取失败", -1)
        }
        // Extraction succeeds only when template bytes are read back. A null read is reported with
        // code -1, and a retrying loop then captures the second press again.
        return upChar != null
    }

    private fun callback(action: Int, result: Int) {
        when (action) {
            Fingerprint.ACTION_GET_IMAGE -> {
                mListener?.onUpdateState(action, getGETImageMsg(result), result)
            }
            Fingerprint.ACTION_GEN_CHAR -> {
                mListener?.onUpdateState(action, genCharMsg(result), result)
            }
            Fingerprint.ACTION_REG_MODEL -> {
                mListener?.onUpdateState(action, regModelMsg(result), result)
            }
        }
    }

    private fun getGETImageMsg(result: Int?): String {
        return when (result) {
            0 -> "请抬起手指"
            1 -> "数据错误"
            2 -> "请放下手指"
            3 -> "录入失败"
            GET_IMAGE_RESULT_LIFT -> "请抬起手指"
            GET_IMAGE_RESULT_PUT_DOWN_AGAIN -> "请再次放下手指"
            else -> "未知"
        }
    }

    private fun genCharMsg(result: Int?): String {
        return when (result) {
            0 -> "特征值生成成功"
            1 -> "数据错误"
            6 -> "指纹不清晰，无法生成特征值"
            7 -> "指纹特征点太少，无法生成特征值"
            21 -> "没有有效指纹数据"
            else -> ""
        }
    }

    private fun regModelMsg(result: Int?): String {
        return when (result) {
            0 -> "指纹模版合成成功"
            1 -> "数据错误"
            10 -> "指纹模版合成失败，请确保两次按下的手指是同一只"
            else -> ""
        }
    }

    private fun resetExtract() {
        mEntryBufferId = 1
        mNoFingersCount = 0
    }
}
