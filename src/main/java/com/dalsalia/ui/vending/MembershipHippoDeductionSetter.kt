package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import com.dalsalia.network.PointsDeductionConfig

private class MembershipHippoDeductionSetter(
    private val membershipHippoDeductionDelegate: MutableState<PointsDeductionConfig?>,
) : (PointsDeductionConfig?) -> Unit {
    /**
     * Null is accepted; the points handler treats a missing config as disabled.
     */
    override fun invoke(it: PointsDeductionConfig?) { setMembershipHippoDeduction(membershipHippoDeductionDelegate, it) }
}
