/*
 * Sealed set of outcomes for opening a group, so a `when` over them covers every variant; only
 * Success carries order data.
 */
package com.dalsalia.services

import com.dalsalia.data.LocalizedName

sealed class OpenGroupResult {
    /**
     * Every field has a default, so `Success()` with no arguments is valid and holds empty lists
     * and zero.
     */
    data class Success(
        val orderIds: List<Int> = emptyList(),
        val orderNos: List<String> = emptyList(),
        val failedOrderIds: List<Int> = emptyList(),
        val amountDimes: Long = 0L
    ) : OpenGroupResult()
    data class InsufficientBalance(val balance: String, val required: String, val message: String = "") : OpenGroupResult()
    data class Blocked(val message: LocalizedName?) : OpenGroupResult()
    data class Error(val message: String) : OpenGroupResult()
}
