package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

private class MembershipMaskedPhoneSetter(
    private val membershipMaskedPhone: MutableState<String?>,
) : Function1<String, Unit> {
    /**
     * Stores the masked phone as given. The state still allows null elsewhere.
     */
    override fun invoke(it: String) {
        membershipMaskedPhone.value = it
    }
}
