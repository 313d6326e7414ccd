package com.dalsalia.services

import com.dalsalia.data.LocalizedName

/**
 * Outcome of one full [PackageScanService.scanWithPolling] operation: submit the tracking
 * number, then poll until the scan reaches a terminal state (`completed`, `failed`, or the
 * polling cap is reached).
 */
sealed class ScanResult {
    /** Server finished the scan with a "completed" status; [message] is its result string. */
    data class Success(val message: String) : ScanResult()

    /**
     * Polling reached a terminal "failed" status; [message] is the server's result string.
     */
    data class RemoteError(val message: String) : ScanResult()

    /**
     * A locally decided failure with no server-side message of its own; see [ScanErrorKind].
     */
    data class LocalError(val kind: ScanErrorKind) : ScanResult()

    /**
     * Server rejected the scan itself before polling started and returned validation
     * [messages] on the create request.
     */
    data class ValidationError(val messages: LocalizedName) : ScanResult()
}
