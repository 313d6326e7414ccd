/*
 * Goes back from code input to phone input when isRedemption is true, and to intro otherwise.
 */
package com.dalsalia.ui.vending.membership

internal class CodeBackAction(
    private val onStepChange: (MembershipStep) -> Unit,
    private val isRedemption: Boolean,
) : () -> Unit {
    override fun invoke() {
        onStepChange(if (isRedemption) MembershipStep.PhoneInput else MembershipStep.Intro)
    }
}
