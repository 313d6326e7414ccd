/*
 * Bridges to the native jniocrl library, loaded on first use of the object.
 */
package com.brabeto.ocrl

object OcrlJNI {

    external fun connect(comm: String): Int

    external fun cmdExchange(reqJson: ByteArray, respJson: ByteArray, len: Int): Int

    external fun disconnect()

    init {
        System.loadLibrary("jniocrl")
    }

}
