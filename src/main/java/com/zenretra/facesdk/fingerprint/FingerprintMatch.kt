/*
 * Runs a background loop that captures a finger on the reader and scores it against a set of
 * stored templates kept under string keys. startMatch posts the loop to the caller's Handler. Each
 * round captures an image, generates features into buffer 1, uploads them and then compares them
 * with every template. A failed step is reported through onUpdateState and ends that round early.
 * The template map is shared between the loop and the add, set, delete and clear methods.
 */
package com.zenretra.facesdk.fingerprint

import android.os.Handler
import android.os.SystemClock
import com.fpreader.fpcore.FPMatch
import com.zenretra.facesdk.fingerprint.bean.FingerprintMatchResult
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintMatchListener
import com.zenretra.facesdk.fingerprint.serialport.AsyncFingerprint
import java.util.concurrent.ConcurrentHashMap

/**
 * 指纹比较
 */
class FingerprintMatch(private val mAsyncFingerprint: AsyncFingerprint) {
    /**
     * 没有指纹
     */
    companion object {
        const val RESULT_NO_FINGERPRINT = 2
    }

    /**
     * 是否停止比较
     */
    private var isStopMatch = false

    /**
     * 指纹比较监听器
     */
    private var mListener: OnFingerprintMatchListener? = null

    /**
     * 指纹特征值
     */
    private val mFingerprintTemplate = ConcurrentHashMap<String, ByteArray>()

    /**
     * 开始比较指纹
     */
    fun startMatch(workHandler: Handler, listener: OnFingerprintMatchListener) {
        mListener = listener
        isStopMatch = false
        // The posted block keeps the Handler's thread busy until stopMatch, so other work queued
        // on it waits; rounds are at least 100 ms apart.
        workHandler.post {
            while (!isStopMatch) {
                matchFingerprint()
                SystemClock.sleep(100)
            }
        }
    }

    /**
     * 停止比较指纹
     */
    fun stopMatch() {
        // Each report reads mListener again, so callbacks left in the round in progress are
        // dropped.
        mListener = null
        isStopMatch = true
    }

    /**
     * 设置指纹特征值
     */
    fun setFingerprintTemplate(template: HashMap<String, ByteArray>): Boolean {
        // Replaces the whole set and returns true in every case.
        mFingerprintTemplate.clear()
        for ((key, value) in template.entries) {
            mFingerprintTemplate[key] = value
        }
        return true
    }

    /**
     * 添加指纹特征值
     */
    fun addFingerprintTemplate(fingerprintKey: String, fingerprint: ByteArray): Boolean {
        mFingerprintTemplate[fingerprintKey] = fingerprint
        return true
    }

    /**
     * 删除指纹特征值
     */
    fun deleteFingerprintTemplate(fingerprintKey: String): ByteArray? {
        return mFingerprintTemplate.remove(fingerprintKey)
    }

    /**
     * 清除指纹特征值
     */
    fun clearFingerprintTemplate(): Boolean {
        mFingerprintTemplate.clear()
        return true
    }

    /**
     * 比较指纹
     */
    private fun matchFingerprint() {
        val ret = mAsyncFingerprint.PSGetImage()
        if (ret != 0) {
            // Action 1 marks a failed capture, with the reader status as result and text from
            // getGETImageMsg.
            mListener?.onUpdateState(
                1,
                getGETImageMsg(ret),
                ret
            )
            // For status 2, which getGETImageMsg describes as no finger sensed, polling waits an
            // extra 500 ms.
            if (ret == 2) SystemClock.sleep(500)
            return
        }
        val ret0 = mAsyncFingerprint.PSGenChar(1)
        if (ret0 != 0) {
            mListener?.onUpdateState(
                3,
                genCharMsg(ret0),
                ret0
            )
            return
        }
        val data1 = mAsyncFingerprint.PSUpChar()
        if (data1 == null) {
            // Action 5 with result -1 means the feature upload returned no data.
            mListener?.onUpdateState(
                5,
                "",
                -1
            )
            return
        }
        val fPMatch = FPMatch.getInstance()
        var score = -1
        var fingerprintKey: String? = null
        var fingerprint: ByteArray? = null
        // Strict > keeps the first highest score met, and the map's order is not fixed; with
        // scores 40, 75, 75 the first 75 wins. With no templates the score stays -1 and the key
        // null.
        for ((key, value) in mFingerprintTemplate.entries) {
            val score2 = fPMatch.MatchTemplate(data1, value)
            if (score2 > score) {
                fingerprintKey = key
                fingerprint = value
                score = score2
            }
        }
        // Sent every round as a one-element list, even with no match; the caller judges the score.
        mListener?.onMatchComplete(
            listOf(
                FingerprintMatchResult(
                    score, fingerprintKey,
                    fingerprint
                )
            )
        )
    }

    /**
     * 获取图片结果描述
     */
    private fun getGETImageMsg(result: Int?): String {
        return when (result) {
            0 -> "指纹读取完成"
            1 -> ""
            2 -> "未感应到指纹"
            3 -> ""
            else -> ""
        }
    }

    /**
     * 生成特征值结果描述
     */
    private fun genCharMsg(result: Int?): String {
        return when (result) {
            0 -> "特征值生成成功"
            1 -> ""
            6 -> "指纹不清晰，无法生成特征值"
            7 -> "指纹特征点太少，无法生成特征值"
            21 -> "没有有效指纹数据"
            else -> ""
        }
    }

}
