package com.zenretra.facesdk.icidconnection.iccard

/**
 * 读卡回调
 */
fun interface IReadCardCallback {
    fun onReadResult(result: ReadCardResult)
}
