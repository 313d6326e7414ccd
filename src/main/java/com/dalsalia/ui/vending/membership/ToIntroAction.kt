/*
 * Returns the membership flow to the intro step through onStepChange when invoked.
 */
package com.dalsalia.ui.vending.membership

internal class ToIntroAction(
    private val onStepChange: (MembershipStep) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStepChange(MembershipStep.Intro)
    }
}
