package com.zenretra.facesdk.fingerprint.listener

import com.zenretra.facesdk.fingerprint.bean.FingerprintMatchResult

/**
 * 指纹比较监听
 */
interface OnFingerprintMatchListener {
    /**
     * 更新状态
     * @param action 动作
     * @param msg 描述，错误结果补充字段
     * @param result 结果，错误码
     */
    fun onUpdateState(action: Int, msg: String, result: Int)

    /**
     * 指纹图片
     * @param image 图片
     */
    fun onFingerprintImage(image: ByteArray) { }

    /**
     * 比较完成
     * @param result 指纹比较结果
     */
    fun onMatchComplete(result: List<FingerprintMatchResult>)
}
