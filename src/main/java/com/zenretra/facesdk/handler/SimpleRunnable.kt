/*
 * Runnable carrying an arbitrary data value; run does nothing unless overridden.
 */
package com.zenretra.facesdk.handler

open class SimpleRunnable(var data: Any) : Runnable {

    override fun run() {
    }
}
