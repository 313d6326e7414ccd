package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

/**
 * Adapts the membership error state to a plain (String) -> Unit callback.
 */
private class MembershipErrorSetter(
    private val membershipErrorDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { setMembershipError(membershipErrorDelegate, it) }
}
