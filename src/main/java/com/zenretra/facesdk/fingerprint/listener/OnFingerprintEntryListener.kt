package com.zenretra.facesdk.fingerprint.listener

/**
 * 指纹录入监听
 */
interface OnFingerprintEntryListener {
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
     * 提取特征值成功
     * @param fingerprint 指纹特征值
     */
    fun onExtractSuccess(fingerprint: ByteArray)
}
