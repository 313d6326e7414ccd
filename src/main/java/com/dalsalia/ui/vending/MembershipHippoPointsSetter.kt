package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

/**
 * Adapts the Hippo points state to a plain (Int) -> Unit callback.
 */
private class MembershipHippoPointsSetter(
    private val membershipHippoPointsDelegate: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(it: Int) { setMembershipHippoPoints(membershipHippoPointsDelegate, it) }
}
