package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

/**
 * Adapts the masked phone state to a plain (String) -> Unit callback.
 */
private class MembershipMaskedPhoneSetter(
    private val membershipMaskedPhoneDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { setMembershipMaskedPhone(membershipMaskedPhoneDelegate, it) }
}
