/*
 * Closed set of serial port states, so when-expressions over them can be exhaustive.
 */
package com.dalsalia.hardware

sealed interface SerialPortStatus {
    data object Disconnected : SerialPortStatus

    data object Connecting : SerialPortStatus

    data object Reading : SerialPortStatus

    /**
     * The only state that carries data: its message text.
     */
    data class Error(
        val message: String,
    ) : SerialPortStatus
}
