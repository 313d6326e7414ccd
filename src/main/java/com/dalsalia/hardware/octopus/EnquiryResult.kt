/*
 * Sealed outcomes of an Octopus card enquiry, matching DeductResult's cases; Success carries the
 * card's transactions, and Fail has no retry flag.
 */
package com.dalsalia.hardware.octopus

/**
 * Enquiry result.
 */
sealed class EnquiryResult {
    data class Success(
        val cardId: Int,
        val remainingValue: Int?,
        val transactions: List<OctopusTransaction>
    ) : EnquiryResult()
    data class Fail(val message: String?) : EnquiryResult()
    data class Error(val message: String) : EnquiryResult()
    object Cancelled : EnquiryResult()
}
