/*
 * Handles going back from channel selection: it returns to code input with the same area code and
 * phone when channelSelectionFromCodeInput is true, and to phone input otherwise.
 */
package com.dalsalia.ui.vending.membership

internal class ChannelBackAction(
    private val channelSelectionFromCodeInput: Boolean,
    private val onStepChange: (MembershipStep) -> Unit,
    private val currentStep: MembershipStep,
) : () -> Unit {
    override fun invoke() {
        if (channelSelectionFromCodeInput) {
                            // Both casts assume currentStep is a ChannelSelection, or a
                            // ClassCastException is thrown; the third CodeInput argument is passed
                            // as 0L.
                            onStepChange(
                                MembershipStep.CodeInput(
                                    (currentStep as MembershipStep.ChannelSelection).areaCode,
                                    (currentStep as MembershipStep.ChannelSelection).phone,
                                    0L
                                )
                            )
                        } else {
                            onStepChange(MembershipStep.PhoneInput)
                        }
    }
}
