/*
 * Starts sending on the chosen channel, using the area code and phone from the current
 * ChannelSelection step.
 */
package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.MutableState

internal class ChannelSendAction(
    private val onSelectChannelAndSend: (String, String, String) -> Unit,
    private val currentStep: MembershipStep,
    private val channelSendBusy: MutableState<Boolean>,
    private val selectedChannel: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The busy flag is set before the callback runs, so it is already true during the call;
        // nothing here clears it.
        channelSendBusy.value = true
        onSelectChannelAndSend(
                            (currentStep as MembershipStep.ChannelSelection).areaCode,
                            (currentStep as MembershipStep.ChannelSelection).phone,
                            selectedChannel.value
                        )
    }
}
