package com.dalsalia.utils.capture

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Disk-backed registry + sidecar snapshots for saved recordings.
 *
 * Layout:
 *   <filesDir>/recordings/<fileName>            — the clip (<fileName> ends in .mp4)
 *   <filesDir>/recordings/<fileName>.json       — { orderNo, storeHID, createdAt }
 *
 * Each recording has its own sidecar, so a failed write only affects that one entry.
 * The cost is a directory scan on every [list] call.
 *
 * [reserve] hands out the target file for a caller-chosen name before writing starts.
 */
class RecordingStore private constructor(context: Context) {

    private val dir: File = File(context.filesDir, DIR_NAME)

    /** Reserve a target file, creating the directory if needed. Caller should either
     * follow up with [save] or call [discardReserved] on failure — a reserved mp4
     * with no sidecar is never listed. */
    @Synchronized
    fun reserve(fileName: String): File {
        // mkdirs returns false when the directory already exists; the result is not needed.
        dir.mkdirs()
        return File(dir, fileName)
    }

    /** Commit a reserved file: writes the sidecar snapshot. No-op if the mp4
     * doesn't exist. */
    @Synchronized
    fun save(fileName: String, orderNo: String, storeHID: String, createdAt: Long) {
        val mp4 = File(dir, fileName)
        if (!mp4.exists()) {
            Log.w(TAG, "save: mp4 missing for $fileName")
            return
        }
        val json = JSONObject().apply {
            put("orderNo", orderNo)
            put("storeHID", storeHID)
            put("createdAt", createdAt)
        }
        // Best-effort: a failed sidecar write is only logged; the mp4 stays on disk
        // but is not listed until a sidecar exists.
        runCatching { sidecarOf(mp4).writeText(json.toString()) }
            .onFailure { Log.e(TAG, "save: failed to write sidecar for $fileName", it) }
    }

    /** All recordings currently on disk, newest first. Files without a valid sidecar
     * are silently skipped. */
    @Synchronized
    fun list(): List<PendingRecording> {
        // listFiles returns null before the first reserve creates the directory, which gives an
        // empty list here.
        val mp4s = dir.listFiles { f -> f.isFile && f.name.endsWith(MP4_EXT) } ?: return emptyList()
        return mp4s.mapNotNull { mp4 -> toPending(mp4) }
            .sortedByDescending { it.createdAt }
    }

    /** Count of pending clips. Cheaper than [list] when the caller only needs a
     * number. Counts sidecars rather than mp4s so an mp4 without a sidecar is not
     * counted as a real entry. */
    @Synchronized
    fun pendingCount(): Int {
        // Matches names ending in ".mp4.json", so this also counts sidecars whose mp4 is empty,
        // missing or unparseable, and the result can exceed list().size.
        val sidecars = dir.listFiles { f -> f.isFile && f.name.endsWith("$MP4_EXT$SIDECAR_EXT") }
        return sidecars?.size ?: 0
    }

    /** Latest snapshot for a file, or null if it no longer exists or the sidecar is
     * missing or corrupt. [fileName] is treated as untrusted — anything not matching
     * the expected name shape is rejected so a caller can't `File(dir, name)` outside
     * the store. */
    @Synchronized
    fun get(fileName: String): PendingRecording? {
        if (!isSafeName(fileName)) return null
        val mp4 = File(dir, fileName)
        if (!mp4.isFile) return null
        return toPending(mp4)
    }

    /**
     * Removes the mp4 and its sidecar; names outside the allowed shape are ignored.
     */
    @Synchronized
    fun delete(fileName: String) {
        if (!isSafeName(fileName)) return // silently no-op on traversal attempts
        // Sequential, independent deletes so a failure on one file doesn't abort
        // the cleanup of the other.
        val mp4 = File(dir, fileName)
        runCatching { if (mp4.exists()) mp4.delete() }
        runCatching {
            val sidecar = sidecarOf(mp4)
            if (sidecar.exists()) sidecar.delete()
        }
    }

    /** Best-effort cleanup for a reserved mp4 whose recording failed.
     * No-op if the mp4 already has a sidecar (someone called [save]) or
     * is missing. */
    @Synchronized
    fun discardReserved(fileName: String) {
        if (!isSafeName(fileName)) return
        val mp4 = File(dir, fileName)
        // A sidecar means save() already committed this clip, so it is kept.
        if (mp4.exists() && !sidecarOf(mp4).exists()) {
            runCatching { mp4.delete() }
        }
    }

    private fun toPending(mp4: File): PendingRecording? {
        // An empty mp4 is skipped even when its sidecar exists.
        if (mp4.length() <= 0) return null
        val sidecar = sidecarOf(mp4)
        if (!sidecar.exists()) return null
        return try {
            // Treat the sidecar as untrusted input: a corrupt / truncated JSON must not
            // propagate as a crash. Any parse failure → skip this file.
            val json = JSONObject(sidecar.readText())
            // optString yields "" when the key is absent, which the next line rejects; a missing
            // createdAt becomes 0 and sorts last in list().
            val orderNo = json.optString("orderNo")
            if (orderNo.isEmpty()) return null  // schema guard — refuse a sidecar without the required key
            PendingRecording(
                fileName = mp4.name,
                file = mp4,
                orderNo = orderNo,
                storeHID = json.optString("storeHID"),
                createdAt = json.optLong("createdAt"),
                sizeBytes = mp4.length(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "toPending: bad sidecar for ${mp4.name}", e)
            null
        }
    }

    /**
     * For recording_42.mp4 this gives recording_42.mp4.json in the same directory.
     */
    private fun sidecarOf(mp4: File): File = File(mp4.parentFile, mp4.name + SIDECAR_EXT)

    /** Allowlist: only the exact filename shape "recording_<digits>.mp4". Anything
     * else is rejected — `..`, slashes, control chars, or stray extensions. */
    private fun isSafeName(name: String): Boolean = SAFE_NAME_RE.matches(name)

    companion object {
        private const val TAG = "RecordingStore"
        private const val DIR_NAME = "recordings"
        private const val MP4_EXT = ".mp4"
        private const val SIDECAR_EXT = ".json"

        // Accepted file name shape: "recording_<digits>.mp4".
        private val SAFE_NAME_RE = Regex("^recording_\\d+\\.mp4\$")

        @Volatile
        private var INSTANCE: RecordingStore? = null

        // Double-checked locking: the volatile read skips the lock once set, and the second check
        // inside the lock stops two threads from each building an instance. Only the application
        // context is kept, so this process-wide singleton holds no Activity.
        fun get(context: Context): RecordingStore = INSTANCE ?: synchronized(this) {
            INSTANCE ?: RecordingStore(context.applicationContext).also { INSTANCE = it }
        }
    }
}
