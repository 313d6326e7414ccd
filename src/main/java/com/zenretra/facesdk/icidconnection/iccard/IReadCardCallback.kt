/*
 * Only onReadResult must be implemented, because onReadFailure has a body.
 */
package com.zenretra.facesdk.icidconnection.iccard

/**
 * 读卡回调：读到卡时给出结果，失败时给出错误码与说明（默认不处理）
 */
interface IReadCardCallback {
    fun onReadResult(result: ReadCardResult)

    fun onReadFailure(code: Int, msg: String) {}
}
