/*
 * Click callback that sets the Octopus enquiry show flag to true in shared state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class MainMenuSubmenuContent19(private val showOctopusEnquiryDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showOctopusEnquiryDelegate.value = true
    }
}
