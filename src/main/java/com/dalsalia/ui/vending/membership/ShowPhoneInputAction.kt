/*
 * Moves the membership flow to the phone input step by passing PhoneInput to onStepChange.
 */
package com.dalsalia.ui.vending.membership

internal class ShowPhoneInputAction(
    private val onStepChange: (MembershipStep) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStepChange(MembershipStep.PhoneInput)
    }
}
