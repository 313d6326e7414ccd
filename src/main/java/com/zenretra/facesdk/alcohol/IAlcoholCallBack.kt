/*
 * Receives one AlcoholResult for each frame AlcoholSerialPort reads. The constants name the frame
 * type values the parser switches on to decide whether a reading or a time is attached.
 */
package com.zenretra.facesdk.alcohol

interface IAlcoholCallBack {

    /**
     * RESULT_TYPE_SET_TIME_RESULT is 160, which is 0xA0, the same value as the command byte
     * changeTestTime sends.
     */
    companion object {
        // 准备时间
        const val RESULT_TYPE_PREPARATION = 2

        // 开始吹气
        const val RESULT_TYPE_START_SCAVENGING = 3

        // 正在吹气
        const val RESULT_TYPE_IN_SCAVENGING = 4

        // 吹气报错
        const val RESULT_TYPE_SCAVENGING_ERROR = 5

        // 吹气结束
        const val RESULT_TYPE_SCAVENGING_END = 6

        // 吹气结果
        const val RESULT_TYPE_SCAVENGING_RESULT = 7

        // 检测结束
        const val RESULT_TYPE_DETECTION_END = 8

        // 设置吹气测试时长返回成功的回调
        const val RESULT_TYPE_SET_TIME_RESULT = 160

        // 清空结果返回成功的回调
        const val RESULT_TYPE_CLEAR_RESULT = 0x1e
    }

    /**
     * 返回检测结果
     * @param result [AlcoholResult] 返回结果
     */
    fun onReadResult(result: AlcoholResult)
}
