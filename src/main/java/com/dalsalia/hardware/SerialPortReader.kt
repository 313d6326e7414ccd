package com.dalsalia.hardware

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads data from a GPIO/serial port using FileInputStream directly.
 * Runs on IO dispatcher to avoid blocking the main thread.
 */
class SerialPortReader(
    private val port: String = "/dev/ttyS2",
    private val baudRate: Int = 9600
) {
    var status by mutableStateOf<SerialPortStatus>(SerialPortStatus.Disconnected)
        private set

    var data by mutableStateOf("")
        private set

    private var job: Job? = null
    private var inputStream: FileInputStream? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "SerialPortReader"
        private const val POLL_MS = 20L
    }

    /**
     * Begin reading from the serial port. No-op if already reading.
     */
    fun start() {
        // A finished or failed job does not block a restart, and each start clears the old text.
        if (job?.isActive == true) return
        data = ""
        status = SerialPortStatus.Connecting

        job = scope.launch {
            var opened: FileInputStream? = null
            try {
                Log.d(TAG, "Starting serial port reader on $port @ $baudRate baud")
                configurePort()
                if (!isActive) return@launch
                val stream = FileInputStream(port)
                opened = stream
                inputStream = stream
                Log.d(TAG, "FileInputStream opened, fd=${stream.fd}")

                // Compose state is written on the main thread.
                withContext(Dispatchers.Main) {
                    status = SerialPortStatus.Reading
                }

                readLoop()
            } catch (e: IOException) {
                Log.e(TAG, "IOException: ${e.message}")
                withContext(Dispatchers.Main) {
                    status = SerialPortStatus.Error(e.message ?: "Serial port error")
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "SecurityException: ${e.message}")
                withContext(Dispatchers.Main) {
                    status = SerialPortStatus.Error("Permission denied: ${e.message}")
                }
            } catch (e: CancellationException) {
                // normal stop
            } catch (e: Exception) {
                Log.e(TAG, "Exception: ${e.javaClass.simpleName}: ${e.message}")
                withContext(Dispatchers.Main) {
                    status = SerialPortStatus.Error(e.message ?: "Unknown error")
                }
            } finally {
                // Only this job's own stream is closed; a newer job's stream is left open.
                if (inputStream === opened) inputStream = null
                try { opened?.close() } catch (_: Exception) {}
                Log.d(TAG, "Serial port reader stopped")
            }
        }
    }

    /** Manually stop reading. */
    fun stop() {
        // Cancelling the coroutine cannot interrupt a blocked read(), so the stream is closed here
        // as well as in the job's finally block.
        closeStream()
        job?.cancel()
        job = null
        status = SerialPortStatus.Disconnected
    }

    /** Clear the displayed data. */
    fun clear() {
        data = ""
    }

    /**
     * This cancels the scope itself, so it is meant as the final call.
     */
    fun dispose() {
        stop()
        scope.cancel()
    }

    /**
     * Configure the serial port, running setup commands through the shell.
     */
    private suspend fun configurePort() {
        configureSerialPort(port, baudRate, ::tryExecute)
    }

    private fun tryExecute(command: String): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            // Only exit code 0 counts as success; any exception also counts as failure.
            process.waitFor() == 0
        } catch (_: Exception) { false }
    }

    /**
     * Read bytes in a loop. A read waits until data is available, checking every [POLL_MS] that the
     * reader is still wanted: closing the stream does not wake a read() blocked on a serial port, so
     * a stopped reader's thread would otherwise take the next code. Each chunk is appended and the
     * accumulated text is published on the main thread.
     */
    private suspend fun readLoop() {
        val buffer = ByteArray(256)
        val stringBuilder = StringBuilder()

        // The stream may already be null if stop() ran before the loop began; nothing is read
        // then.
        val stream = inputStream ?: return

        while (coroutineContext.isActive) {
            val bytesRead = try {
                if (stream.available() == 0) {
                    delay(POLL_MS)
                    continue
                }
                stream.read(buffer)
            } catch (e: IOException) {
                // A read that fails after cancellation is treated as a normal stop rather than an
                // error.
                if (coroutineContext.isActive) throw e
                break
            }
            // -1 means end of stream; the loop ends and the finally block closes the stream.
            if (bytesRead == -1) break

            if (bytesRead > 0) {
                // Chunks are joined by newlines as read() returns them, so the breaks follow read
                // timing rather than message framing: reads of "AB" then "CD" give "AB\nCD".
                // Text cleared since the last read starts afresh.
                if (data.isEmpty()) stringBuilder.setLength(0)
                if (stringBuilder.isNotEmpty()) stringBuilder.append("\n")
                val string = String(buffer, 0, bytesRead)
                Log.d(TAG, "Read $bytesRead bytes: $string")
                stringBuilder.append(string)

                withContext(Dispatchers.Main) {
                    data = stringBuilder.toString()
                }
            }
        }
    }

    private fun closeStream() {
        try { inputStream?.close() } catch (_: Exception) {}
        inputStream = null
    }
}

/**
 * Applies raw serial settings to [port] via [run].
 * If stty on PATH fails, tries busybox stty.
 */
suspend fun configureSerialPort(
    port: String,
    baudRate: Int,
    run: suspend (command: String) -> Boolean,
) {
    // Both attempts share these arguments; 2>&1 merges error output into standard output.
    val settings = "-F $port $baudRate cs8 -parenb -cstopb raw 2>&1"
    if (run("stty $settings")) return
    run("busybox stty $settings")
}
