/*
 * Sealed result holding a token on success or an error message.
 */
package com.dalsalia.services

sealed class SignInResult {
    data class Success(val token: String, val maskedPhone: String = "") : SignInResult()
    data class Error(val message: String) : SignInResult()
}
