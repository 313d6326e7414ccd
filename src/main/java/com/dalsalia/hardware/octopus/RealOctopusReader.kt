/*
 * Wraps OcrlLib as an AbstractOcrlReader. Construction initialises the library and sends its logs
 * to an OCRL folder under the app's external files directory. connect opens a port on the IO
 * dispatcher and turns the library's numeric return code into a Result, and cmdExchange sends a
 * request string and returns the reply or null. On code -5, connect asks the library to request
 * USB permission through a broadcast PendingIntent but still returns failure, so the caller has to
 * call connect again.
 */
package com.dalsalia.hardware.octopus

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brabeto.tech.ocrl.OcrlLib
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "RealOctopusReader"
private const val USB_PERMISSION_ACTION = "com.dalsalia.USB_PERMISSION"

class RealOctopusReader(
    private val context: Context,
    private val port: String
) : AbstractOcrlReader() {

    val logDir = File(context.getExternalFilesDir(null), "OCRL")

    init {
        OcrlLib.init(context)
        // The folder is created before its path is passed to the library, so the log directory
        // exists when the library gets it.
        if (!logDir.exists()) logDir.mkdirs()
        OcrlLib.setLogDirectory(logDir.absolutePath)
    }

    override suspend fun connect(port: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A blank argument falls back to the port given to the constructor.
        val p = port.ifBlank { this@RealOctopusReader.port }
        try {
            val ret = OcrlLib.connect(p)
            Log.d(TAG, "connect($p) = $ret")
            when (ret) {
                0 -> Result.success(Unit)
                -1 -> Result.failure(Exception("Port not opened"))
                -2 -> Result.failure(Exception("Connection error"))
                -5 -> {
                    // setPackage limits the permission broadcast to this app's own package.
                    val intent = Intent(USB_PERMISSION_ACTION).setPackage(context.packageName)
                    val pi = PendingIntent.getBroadcast(
                        context, 0, intent,
                        PendingIntent.FLAG_MUTABLE
                    )
                    OcrlLib.requestPermission(pi)
                    Result.failure(Exception("USB permission required"))
                }
                else -> Result.failure(Exception("Connect error: $ret"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "connect threw: ${e.message}")
            Result.failure(e)
        }
    }

    override fun disconnect() {
        try {
            OcrlLib.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "disconnect threw: ${e.message}")
        }
    }

    override fun cmdExchange(req: String): String? {
        val sb = StringBuilder()
        val ret = OcrlLib.cmdExchange(req, sb)
        // Only a return of 0 yields the reply; any other code is logged with the request and gives
        // null.
        return if (ret == 0) {
            sb.toString().also { Log.d(TAG, "<<$it") }
        } else {
            Log.e(TAG, "cmdExchange ret=$ret req=$req")
            null
        }
    }
}
