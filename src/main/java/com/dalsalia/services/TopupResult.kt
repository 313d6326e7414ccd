/*
 * Result of a top-up: the new balance and order number, or an error message.
 */
package com.dalsalia.services

sealed class TopupResult {
    data class Success(val balance: String, val orderNo: String) : TopupResult()
    data class Error(val message: String) : TopupResult()
}
