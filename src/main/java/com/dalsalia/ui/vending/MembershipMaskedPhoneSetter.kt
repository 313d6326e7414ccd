/*
 * Stores a masked phone string, unchanged, into Compose state when invoked.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

internal class MembershipMaskedPhoneSetter(
    private val membershipMaskedPhone: MutableState<String?>,
) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        membershipMaskedPhone.value = p1
    }
}
