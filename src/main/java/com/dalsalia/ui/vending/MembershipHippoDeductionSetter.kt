/*
 * Function object that stores a possibly null points deduction config into Compose state,
 * replacing any earlier value.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import com.dalsalia.network.PointsDeductionConfig

internal class MembershipHippoDeductionSetter(
    private val membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
) : ((com.dalsalia.network.PointsDeductionConfig?) -> Unit) {
    override fun invoke(p1: PointsDeductionConfig?) {
        membershipHippoDeduction.value = p1
    }
}
