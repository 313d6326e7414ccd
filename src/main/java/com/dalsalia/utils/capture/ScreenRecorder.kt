/*
 * Records a view into a small H.264 mp4 at about five frames a second. start launches a loop that
 * draws the view on the main thread, converts the bitmap with toI420 and feeds it to encode, which
 * also drains encoded output into the muxer. stop cancels that loop, sends end of stream and
 * releases the codec and muxer, while discard releases them and deletes the file. The loop and
 * these two calls share the codec, muxer and track fields.
 */
package com.dalsalia.utils.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.View
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Records what [view] shows into an H.264 mp4, a few frames a second: each frame is the view drawn
 * into a bitmap, encoded by the platform's MediaCodec and written by MediaMuxer.
 */
class ScreenRecorder(private val view: View) {
    private var job: Job? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Stays -1 until the muxer has a track and is started; release checks it before stopping the
     * muxer.
     */
    private var track = -1
    private var file: File? = null
    private var frames = 0L

    /** Starts recording into [target]; a recorder already running is left as it is. */
    fun start(target: File, scope: CoroutineScope) {
        if (job != null) return
        file = target
        frames = 0L
        val width = FRAME_WIDTH
        // Scales the height to a 320 width and clears the low bit so it is even, since I420 halves
        // both sides for U and V: a 1000x1010 view gives 323, then 322.
        val height = (view.height * FRAME_WIDTH / view.width.coerceAtLeast(1)).coerceAtLeast(2) and 1.inv()
        job = scope.launch(Dispatchers.Default) {
            try {
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, 400_000)
                    setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SECOND)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                }
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
                muxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                while (isActive) {
                    // View.draw must run on the UI thread, while the conversion and encoding stay
                    // on Default.
                    withContext(Dispatchers.Main) { drawFrame(bitmap) }
                    encode(toI420(bitmap), endOfStream = false)
                    // The 200 ms delay comes on top of draw and encode time, so the real rate is
                    // at most 5 per second, while timestamps assume exactly 5.
                    delay(1000L / FRAMES_PER_SECOND)
                }
            } catch (e: Exception) {
                if (e !is CancellationException) Log.e(TAG, "recording failed", e)
            }
        }
    }

    /** Ends the recording; returns its file, or null when nothing was recorded. */
    suspend fun stop(): File? {
        // Waits for the loop to end, so no frame is being encoded while end of stream is sent.
        job?.cancelAndJoin() ?: return null
        job = null
        return withContext(Dispatchers.Default) {
            // Empty input with the end-of-stream flag lets the encoder flush its last frames; a
            // failure is ignored so release still runs.
            runCatching { encode(ByteArray(0), endOfStream = true) }
            release()
            file?.takeIf { it.exists() && it.length() > 0 }
        }
    }

    /** Drops the recording and its file. */
    fun discard() {
        val running = job
        val target = file
        job = null
        running?.cancel()
        // With a live loop, release and delete wait until it has finished, so the codec is not
        // freed under it; without one they run at once.
        running?.invokeOnCompletion { release(); target?.delete() } ?: run { release(); target?.delete() }
    }

    private fun drawFrame(bitmap: Bitmap) {
        val canvas = Canvas(bitmap)
        canvas.scale(bitmap.width.toFloat() / view.width.coerceAtLeast(1), bitmap.height.toFloat() / view.height.coerceAtLeast(1))
        view.draw(canvas)
    }

    /** Feeds one frame (or the end of the stream) and writes what the encoder has ready. */
    private fun encode(frame: ByteArray, endOfStream: Boolean) {
        val codec = codec ?: return
        val muxer = muxer ?: return
        // If no input buffer frees up within 10 ms, the frame is skipped and the counter does not
        // advance.
        val input = codec.dequeueInputBuffer(TIMEOUT_US)
        if (input >= 0) {
            val buffer = codec.getInputBuffer(input)!!
            buffer.clear()
            val size = minOf(frame.size, buffer.remaining())
            buffer.put(frame, 0, size)
            val flags = if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            // Frame n is stamped n * 200000 µs.
            codec.queueInputBuffer(input, 0, size, frames++ * 1_000_000L / FRAMES_PER_SECOND, flags)
        }
        val info = MediaCodec.BufferInfo()
        while (true) {
            val output = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                // The track is added and the muxer started once, on the format change or on the
                // first data buffer if no format change came first.
                output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (track < 0) track = muxer.addTrack(codec.outputFormat).also { muxer.start() }
                output < 0 -> return
                else -> {
                    if (track < 0) track = muxer.addTrack(codec.outputFormat).also { muxer.start() }
                    val data = codec.getOutputBuffer(output)!!
                    // Codec config buffers are skipped, because the muxer takes them from the
                    // output format given to addTrack.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) muxer.writeSampleData(track, data, info)
                    codec.releaseOutputBuffer(output, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun release() {
        // Each step is wrapped on its own, so one failure does not stop the rest.
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        // MediaMuxer.stop throws if the muxer was never started.
        if (track >= 0) runCatching { muxer?.stop() }
        runCatching { muxer?.release() }
        codec = null
        muxer = null
        track = -1
    }

    /** ARGB pixels as I420: the Y plane, then U and V at half size. */
    private fun toI420(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val out = ByteArray(w * h * 3 / 2)
        var u = w * h
        var v = u + w * h / 4
        // Uses BT.601 integer coefficients, and chroma takes the top-left pixel of each 2x2 block.
        // At 320x568 the Y plane is 181760 bytes, U starts at 181760 and V at 227200, for 272640
        // in total.
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            val r = c shr 16 and 0xFF
            val g = c shr 8 and 0xFF
            val b = c and 0xFF
            out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                out[u++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                out[v++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
        return out
    }

    private companion object {
        const val TAG = "ScreenRecorder"
        const val FRAME_WIDTH = 320
        const val FRAMES_PER_SECOND = 5
        const val TIMEOUT_US = 10_000L
    }
}
