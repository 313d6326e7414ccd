/*
 * Models gate-check progress as one of five states; Scanning carries a scan status, and Error
 * carries a message resource id.
 */
package com.dalsalia.ui.gate

import com.dalsalia.utils.GateScanStatus

sealed class GateCheckState {
    object Checking : GateCheckState()
    object GateOnline : GateCheckState()
    data class Scanning(val status: GateScanStatus) : GateCheckState()
    object NotFound : GateCheckState()
    data class Error(val messageResId: Int) : GateCheckState()
}
