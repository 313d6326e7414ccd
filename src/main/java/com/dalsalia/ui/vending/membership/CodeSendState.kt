/*
 * Tracks a code send: in flight, sent with a retry time, or failed with a message.
 */
package com.dalsalia.ui.vending.membership

sealed class CodeSendState {
    data object Sending: CodeSendState()
    data class Success(val canRetryAt: Long): CodeSendState()
    data class Failed(val message: String): CodeSendState()
}
