/*
 * Models the outcomes of an Octopus deduction as a sealed hierarchy, so an exhaustive when must
 * handle Success, Fail, Error and Cancelled; only Success carries card and transaction data.
 */
package com.dalsalia.hardware.octopus

/**
 * Result of an Octopus deduction.
 *
 * - [Success.remainingValue] may be null.
 */
sealed class DeductResult {
    data class Success(
        val transactionId: String,
        val cardId: Int,
        val remainingValue: Int?,
        val transactionValue: Int,
        val date: String = "",
        val time: String = "",
        val deviceId: String = "",
        val lastAddValueType: Int? = null,
        val lastAddValueDate: String = "",
        val schemeNames: List<String> = emptyList(),
        val discountAmount: Int? = null,
        val printData: List<OctopusPrintRow> = emptyList()
    ) : DeductResult()
    /**
     * Unlike Error, Fail has a nullable message and also carries a retry flag.
     */
    data class Fail(val message: String?, val retry: Boolean) : DeductResult()
    data class Error(val message: String) : DeductResult()
    object Cancelled : DeductResult()
}
