/*
 * Reports scan progress: either a checking phase, or scanning with scanned and total counts.
 */
package com.dalsalia.utils

sealed class GateScanStatus {
    object Checking : GateScanStatus()
    data class Scanning(
        val scanned: Int,
        val total: Int
    ) : GateScanStatus()
}
