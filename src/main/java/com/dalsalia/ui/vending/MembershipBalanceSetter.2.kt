package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

import java.math.BigDecimal

import kotlin.text.toBigDecimalOrNull

private class MembershipBalanceSetter(
    private val membershipBalance: MutableState<BigDecimal?>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Text that is not a number gives a null balance instead of throwing. For example, "12.5"
        // gives 12.5.
        membershipBalance.value = it.toBigDecimalOrNull()
    }
}
