package com.dalsalia.services

/**
 * Local settlement kinds for a scan operation that failed without a remote result (see
 * [ScanResult.LocalError]).
 */
enum class ScanErrorKind {
    /** The scan could not be created and the server returned no validation messages. */
    CREATE_FAILED,

    /**
     * Polling ran out the full retry budget (60 × 1s) without ever observing a terminal
     * "completed"/"failed" status.
     */
    TIMEOUT,

    /** A request threw while creating or polling the scan. */
    NETWORK_ERROR
}
