package com.dalsalia.hardware

import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Spring-machine (vending motor board) control over a serial device
 * (default `/dev/ttyS2`), configured for [BAUD_RATE] baud before first use.
 *
 * A rotate command is written as a single frame; the call then waits for a
 * well-formed response frame (start/end/length/checksum valid) on the same
 * device. A valid frame yields [RotateResult.Success], no valid frame before
 * the deadline yields [RotateResult.Timeout].
 *
 * Frame format:
 *   8 bytes: A8 08 05 <checksum> <row> <col> <checksum2> FE
 *   checksum = ((seconds / 60) + (seconds % 60)) % 250
 *   checksum2 = (A8+08+05+checksum+row+col) & 0xFF
 *
 * Row (1..9) and col (1..9) are 1-based.
 */
class SpringMachine(
    private val port: String = DEFAULT_PORT,
) {

    /** Result of a single rotate command, distinguishing timeout from other failures. */
    sealed interface RotateResult {
        /** Machine responded with an acknowledgment frame. */
        data object Success : RotateResult
        /** No valid frame received before timeout (machine silent or disconnected). */
        data object Timeout : RotateResult
        /** Unexpected error opening the port, writing, or reading. */
        data class Error(val message: String) : RotateResult
    }

    /**
     * Written by close() from any thread and read on the IO dispatcher.
     */
    @Volatile
    private var closed = false

    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null

    /**
     * Rotate the spring at ([row], [col]) and wait up to 7 seconds for a valid
     * response frame. The port is opened once, lazily, and stays open for the
     * lifetime of this instance or until [close] is called.
     *
     * Runs on [Dispatchers.IO] — all stream I/O blocks.
     */
    /**
     * @throws IllegalArgumentException if [row] or [col] is outside the
     *   1-9 inclusive range (0 or 10+). Validated
     *   before [withContext] so this fails at the call site, not
     *   swallowed into [RotateResult.Error].
     */
    suspend fun rotate(row: Int, col: Int): RotateResult {
        require(row in 1..9 && col in 1..9) { "row/col out of range: $row,$col" }
        return withContext(Dispatchers.IO) {
            try {
                ensureActive()
                if (closed) return@withContext RotateResult.Error("port closed")

                if (output == null) {
                    configurePort()
                    val newOut = FileOutputStream(port)
                    val newIn = FileInputStream(port)
                    synchronized(this@SpringMachine) {
                        if (closed) {
                            try { newOut.close() } catch (_: Exception) {}
                            try { newIn.close() } catch (_: Exception) {}
                            return@withContext RotateResult.Error("port closed")
                        }
                        output = newOut
                        input = newIn
                    }
                }

                val inStream = input ?: return@withContext RotateResult.Error("port not open")
                val outStream = output ?: return@withContext RotateResult.Error("port not open")

                // Leftover bytes from an earlier exchange could otherwise be taken as this
                // command's reply.
                drainStaleBytes(inStream)

                val frame = buildRotateFrame(row, col)
                Log.d(TAG, "TX rotate r=$row c=$col: ${frame.toHex()}")
                outStream.write(frame)
                outStream.flush()

                // The timeout is counted from after the frame is flushed, not from the start of
                // the call.
                val deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS
                val got = awaitValidResponse(inStream, deadline)
                if (got) RotateResult.Success else RotateResult.Timeout
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "rotate($row,$col) failed", e)
                RotateResult.Error(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Release the serial port streams. Safe to call multiple times. */
    fun close() {
        // Set before the streams are nulled. Without it, the next rotate would see output == null
        // and reopen the port.
        synchronized(this) {
            closed = true
            try { output?.close() } catch (_: Exception) {}
            try { input?.close() } catch (_: Exception) {}
            output = null
            input = null
        }
    }

    // region === Frame building ===

    /**
     * Builds the 8-byte rotate frame. [row] and [col] should already be
     * validated to the 1-9 range ([rotate] does this via `require`).
     */
    private fun buildRotateFrame(row: Int, col: Int): ByteArray {
        val now = System.currentTimeMillis() / 1000
        // Minutes plus leftover seconds of the epoch time, reduced mod 250 so it fits one byte.
        // For example, now = 125 gives 2 + 5 = 7. Values of 128 to 249 become negative Bytes, but
        // the bit pattern is unchanged.
        val checksumDynamic = (((now / 60) + (now % 60)) % 250).toInt()
        val func = FUNC_ROTATE // 0x05 = rotate
        // Low byte of the sum of bytes 0 to 5, the same rule isValidFrame applies to replies. For
        // example, with a dynamic checksum of 7 and row = col = 1: 0xA8 + 8 + 5 + 7 + 1 + 1 = 190,
        // which is 0xBE.
        val checksumFixed = (START + FRAME_SIZE + func + checksumDynamic + row + col) and 0xFF

        return byteArrayOf(
            START.toByte(),          // 0 A8
            FRAME_SIZE.toByte(),     // 1 08
            func.toByte(),           // 2 05
            checksumDynamic.toByte(),// 3 <checksum>
            row.toByte(),            // 4 row
            col.toByte(),            // 5 col
            checksumFixed.toByte(),  // 6 <checksum2>
            END.toByte(),            // 7 FE
        )
    }

    // endregion

    // region === Response validation ===

    /**
     * A frame is valid when it is at least 6 bytes long, starts with [START],
     * ends with [END], its length byte (`buf[1]`) equals its size, and the
     * byte before [END] equals the low byte of the sum of all bytes before it.
     */
    private fun isValidFrame(buf: ByteArray): Boolean {
        // Replies may be shorter than the 8-byte command frame. Six bytes is the least that still
        // has start, length, checksum and end.
        if (buf.size < FRAME_SIZE - 2) return false              // need at least start+len+...+end
        if ((buf[0].toInt() and 0xFF) != START) return false
        if ((buf[buf.size - 1].toInt() and 0xFF) != END) return false
        // The length byte counts the whole frame, including the start and end bytes.
        if ((buf[1].toInt() and 0xFF) != buf.size) return false

        var sum = 0
        for (i in 0 until buf.size - 2) sum += buf[i].toInt() and 0xFF
        return (sum and 0xFF) == (buf[buf.size - 2].toInt() and 0xFF)
    }

    /**
     * Reads incoming bytes until a valid response frame is found or
     * [deadline] passes. Uses [FileInputStream.available] + [delay] to poll
     * instead of blocking reads, so coroutine cancellation is honored.
     */
    private suspend fun awaitValidResponse(inp: FileInputStream, deadline: Long): Boolean {
        val buffer = ArrayList<Byte>(32)
        val tmp = ByteArray(64)

        while (System.currentTimeMillis() < deadline) {
            // Reads happen only after available() reports bytes, so this check and the delay are
            // where cancellation is observed.
            coroutineContext.ensureActive()

            val avail = inp.available()
            if (avail > 0) {
                val toRead = min(avail, tmp.size)
                val n = inp.read(tmp, 0, toRead)
                // End of stream means no reply can arrive, so this is reported as a timeout.
                if (n < 0) return false
                for (i in 0 until n) buffer.add(tmp[i])
                if (buffer.size > MAX_BUFFER) {
                    // Keeps only the newest MAX_BUFFER bytes and drops the oldest.
                    buffer.subList(0, buffer.size - MAX_BUFFER).clear()
                }
                if (scanForFrame(buffer)) return true
            } else {
                delay(POLL_DELAY_MS)
            }
        }
        return false
    }

    /**
     * Scans [buffer] for a valid frame starting at the first 0xA8. Removes
     * consumed bytes; keeps any partial frame's bytes so the next call can
     * extend them. Returns true if a complete, valid frame was found.
     */
    private fun scanForFrame(buffer: ArrayList<Byte>): Boolean {
        while (true) {
            // Find next start byte
            var startIdx = -1
            for (i in buffer.indices) {
                if ((buffer[i].toInt() and 0xFF) == START) {
                    startIdx = i
                    break
                }
            }
            if (startIdx < 0) {
                buffer.clear()
                // No start byte anywhere, so every buffered byte is noise.
                return false
            }
            // Discard any bytes before it
            if (startIdx > 0) buffer.subList(0, startIdx).clear()

            // Need at least 2 bytes to know the frame length
            if (buffer.size < 2) return false
            val len = buffer[1].toInt() and 0xFF
            // Sanity: frame length must be plausible (>= 6, <= MAX)
            if (len < 6 || len > MAX_BUFFER) {
                // Not a real frame; skip this start byte and keep scanning
                buffer.removeAt(0)
                continue
            }
            // Need the full frame
            if (buffer.size < len) return false

            // Copies exactly len bytes. On success, any bytes after the frame are left in the
            // local buffer and discarded.
            val candidate = ByteArray(len) { buffer[it] }
            if (isValidFrame(candidate)) {
                Log.d(TAG, "RX valid: ${candidate.toHex()}")
                return true
            }
            // Bad frame — drop this start byte and rescan for another
            buffer.removeAt(0)
        }
    }

    // endregion

    // region === Port plumbing ===

    /** Reads any already-pending bytes and discards them. */
    private fun drainStaleBytes(inp: FileInputStream) {
        val tmp = ByteArray(128)
        var safety = 0
        // Caps the drain at 32 reads of up to 128 bytes, so a device that keeps sending cannot
        // stall the call.
        while (inp.available() > 0 && safety++ < 32) {
            val n = inp.read(tmp)
            if (n < 0) break
        }
    }

    /**
     * Configures the serial device for [BAUD_RATE] baud, running the needed
     * shell commands through [runShell].
     */
    private suspend fun configurePort() {
        configureSerialPort(port, BAUD_RATE, ::runShell)
    }

    private suspend fun runShell(cmd: String): Boolean = withContext(Dispatchers.IO) {
        var p: Process? = null
        try {
            p = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
            // Waits in 200 ms slices so cancellation is noticed while the shell command runs.
            while (!p.waitFor(200, TimeUnit.MILLISECONDS)) ensureActive()
            p.exitValue() == 0
        } catch (e: CancellationException) {
            // Kills the child process so a cancelled configuration does not leave it running.
            p?.destroy()
            throw e
        } catch (e: Exception) {
            // Any failure to start or wait on the process is reported as false rather than thrown.
            false
        }
    }

    // endregion

    private fun ByteArray.toHex(): String =
        joinToString(" ") { "%02X".format(it) }

    companion object {
        private const val TAG = "SpringMachine"

        /** Default serial device node. */
        const val DEFAULT_PORT = "/dev/ttyS2"

        private const val BAUD_RATE = 115200

        private const val START = 0xA8
        private const val FRAME_SIZE = 8
        private const val FUNC_ROTATE = 0x05
        private const val END = 0xFE

        /** How long to wait for a valid response frame after sending a rotate command. */
        private const val RESPONSE_TIMEOUT_MS = 7000L

        /** Poll interval when no bytes are available. */
        private const val POLL_DELAY_MS = 20L

        /** Guard against unbounded buffer growth if we get stuck in a bad state. */
        private const val MAX_BUFFER = 256
    }
}
