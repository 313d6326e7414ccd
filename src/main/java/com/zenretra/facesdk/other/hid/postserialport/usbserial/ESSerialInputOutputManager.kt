/*
 * Runs a background thread that reads the port into a 4096-byte buffer with the set timeout and
 * hands a copy of each non-empty chunk to the listener. stop only clears a flag, so the loop ends
 * after the current read returns.
 */
package com.zenretra.facesdk.other.hid.postserialport.usbserial

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlin.concurrent.thread

/**
 * 串口读取线程：不断读取端口数据交给 Listener，出错时回调 onRunError 并结束
 */
class ESSerialInputOutputManager(private val port: UsbSerialPort?, @Volatile private var listener: Listener?) {

    interface Listener {
        fun onNewData(data: ByteArray?)

        fun onRunError(e: Exception?)
    }

    @Volatile
    private var running = false
    private var readTimeout = 0
    @Volatile
    private var generation = 0

    fun setReadTimeout(timeout: Int) {
        readTimeout = timeout
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun start() {
        if (running) return
        running = true
        // Each start bumps the generation. A thread from an earlier start then sees a different
        // number: it leaves its loop without reporting errors or clearing running, so it cannot
        // stop the new reader.
        val gen = ++generation
        thread(name = "ESSerialInputOutputManager") {
            val buffer = ByteArray(4096)
            try {
                while (running && gen == generation) {
                    val port = port ?: throw IllegalStateException("no port")
                    val len = port.read(buffer, readTimeout)
                    if (len > 0) listener?.onNewData(buffer.copyOf(len))
                }
            } catch (e: Exception) {
                if (running && gen == generation) listener?.onRunError(e)
            } finally {
                if (gen == generation) running = false
            }
        }
    }

    fun stop() {
        running = false
    }
}
