package com.dalsalia.utils.capture

import java.io.File

/**
 * One saved recording together with the order context it was recorded for.
 *
 * Immutable: it describes a snapshot read from the mp4 and its sidecar in
 * [RecordingStore].
 */
data class PendingRecording(
    val fileName: String,// recording_<digits>.mp4 under recordings/
    val file: File,
    val orderNo: String,
    val storeHID: String,
    /** createdAt millis as stored in the sidecar. */
    val createdAt: Long,
    val sizeBytes: Long,
)
