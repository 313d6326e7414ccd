/*
 * Sealed result holding either output on success or an error message.
 */
package com.dalsalia.services

sealed class ShellCommandResult {
    data class Success(val output: String) : ShellCommandResult()
    data class Error(val message: String) : ShellCommandResult()
}
