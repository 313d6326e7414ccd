/*
 * Represents an enquiry as connecting, waiting, done holding only an EnquiryResult.Success, or
 * failed with a message.
 */
package com.dalsalia.ui.vending.octopus

import com.dalsalia.hardware.octopus.EnquiryResult

// Octopus enquiry
sealed interface EnquiryState {
    object Connecting : EnquiryState
    object Waiting : EnquiryState
    data class Done(val result: EnquiryResult.Success) : EnquiryState
    data class Failed(val message: String) : EnquiryState
}
