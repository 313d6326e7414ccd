/*
 * Saves a finished recording with the current time, or releases its reserved name when any
 * required value is missing.
 */
package com.dalsalia.ui.vending

import com.dalsalia.utils.capture.RecordingStore
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun saveFinalRecording(
    file: File?,
    name: String?,
    orderNo: String?,
    hid: String?,
    recordingStore: RecordingStore,
    saved: Ref.BooleanRef
) {
    if (file != null && name != null && orderNo != null && hid != null) {
        recordingStore.save(name, orderNo, hid, System.currentTimeMillis())
        // Out-parameter tells the caller the save was reached.
        saved.element = true
    } else {
        if (name != null) recordingStore.discardReserved(name)
    }
}
