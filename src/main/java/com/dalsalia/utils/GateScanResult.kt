/*
 * Models a scan outcome: a found gate, no gate, or an error carrying an integer message ID.
 */
package com.dalsalia.utils

sealed class GateScanResult {
    data class Found(val gateInfo: GateInfo) : GateScanResult()
    object NotFound : GateScanResult()
    data class Error(val messageResId: Int) : GateScanResult()
}
