package com.dalsalia.services

sealed class GateOpenResult {
    /**
     * closeAfterSeconds is null when the server leaves the door to be closed by hand.
     */
    data class Success(val closeAfterSeconds: Int?) : GateOpenResult()
    data class Error(val message: String) : GateOpenResult()
}
