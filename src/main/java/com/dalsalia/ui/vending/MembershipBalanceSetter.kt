/*
 * Writes a balance parsed from text into Compose state so observers see the new value.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import java.math.BigDecimal

internal class MembershipBalanceSetter(
    private val membershipBalance: MutableState<BigDecimal?>,
) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        // Text that doesn't parse, such as "abc", stores null rather than throwing.
        membershipBalance.value = p1.toBigDecimalOrNull()
    }
}
