package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import java.math.BigDecimal

private class MembershipBalanceSetter(
    private val membershipBalanceDelegate: MutableState<BigDecimal?>,
) : (String) -> Unit {
    /**
     * Text that does not parse as a decimal stores null, not zero.
     */
    override fun invoke(it: String) { setMembershipBalance(membershipBalanceDelegate, it.toBigDecimalOrNull()) }
}
