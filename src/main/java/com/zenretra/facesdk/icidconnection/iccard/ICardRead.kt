/*
 * startRead takes the callback for results and returns a Boolean.
 */
package com.zenretra.facesdk.icidconnection.iccard

/**
 * 读卡：开始后每读到一张卡回调一次，直到停止
 */
interface ICardRead {
    fun startRead(readCardCallback: IReadCardCallback): Boolean
    fun stopRead()
}
