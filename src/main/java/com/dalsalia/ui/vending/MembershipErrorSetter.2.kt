package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

private class MembershipErrorSetter(
    private val membershipError: MutableState<String?>,
) : Function1<String, Unit> {
    /**
     * Each call replaces any earlier error message.
     */
    override fun invoke(it: String) {
        membershipError.value = it
    }
}
