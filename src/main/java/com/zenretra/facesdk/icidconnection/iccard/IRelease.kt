/*
 * A single-method contract for objects that free what they hold.
 */
package com.zenretra.facesdk.icidconnection.iccard

/**
 * 释放资源
 */
interface IRelease {
    fun release()
}
