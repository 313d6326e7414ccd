/*
 * Drives the reader through OcrlJNI native calls. connect runs on the IO dispatcher and maps
 * return codes to a Result, while disconnect and cmdExchange catch any Throwable and only log it.
 * cmdExchange sends a zero-terminated UTF-8 request and reads the reply from one 64 KiB buffer
 * that every call on the instance reuses.
 */
package com.dalsalia.hardware.octopus

import android.util.Log
import com.brabeto.ocrl.OcrlJNI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "SerialOctopusReader"

private const val RESP_BUFFER_SIZE = 64 * 1024

/**
 * Octopus reader using the OCRL library's JNI bindings (com.brabeto.ocrl.OcrlJNI).
 */
class SerialOctopusReader(
    private val port: String
) : AbstractOcrlReader() {

    /**
     * This buffer is never cleared between calls, so a reply's length is taken from its first zero
     * byte.
     */
    private val respBuf = ByteArray(RESP_BUFFER_SIZE)

    override suspend fun connect(port: String): Result<Unit> = withContext(Dispatchers.IO) {
        val p = port.ifBlank { this@SerialOctopusReader.port }
        // Catching Throwable also turns JNI errors such as UnsatisfiedLinkError into a failed
        // Result instead of a crash.
        try {
            val ret = OcrlJNI.connect(p)
            Log.d(TAG, "connect($p) = $ret")
            when (ret) {
                0 -> Result.success(Unit)
                -1 -> Result.failure(Exception("Port not opened"))
                -2 -> Result.failure(Exception("Connection error"))
                else -> Result.failure(Exception("Connect error: $ret"))
            }
        } catch (e: Throwable) {
            Log.e(TAG, "connect threw: ${e.message}")
            Result.failure(e)
        }
    }

    override fun disconnect() {
        try {
            OcrlJNI.disconnect()
        } catch (e: Throwable) {
            Log.e(TAG, "disconnect threw: ${e.message}")
        }
    }

    override fun cmdExchange(req: String): String? {
        try {
            val request = req.toByteArray(Charsets.UTF_8)
            // Extra trailing zero byte terminates the request for the native side
            val box = request.copyOf(request.size + 1)
            val ret = OcrlJNI.cmdExchange(box, respBuf, respBuf.size)
            if (ret == 0) {
                // For example, if the reply is "OK" followed by a zero byte, end is 2; if there is
                // no zero byte, all 65536 bytes are decoded.
                val end = respBuf.indexOf(0).let { if (it < 0) respBuf.size else it }
                val answer = String(respBuf, 0, end, Charsets.UTF_8)
                Log.d(TAG, "<<$answer")
                return answer
            }
            Log.e(TAG, "cmdExchange ret=$ret req=$req")
            return null
        } catch (e: Throwable) {
            Log.e(TAG, "cmdExchange threw: ${e.message}")
            return null
        }
    }
}
