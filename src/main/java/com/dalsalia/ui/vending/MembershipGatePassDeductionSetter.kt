/*
 * Callback object that writes a points deduction config, possibly null, into Compose state for
 * observers.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import com.dalsalia.network.PointsDeductionConfig

internal class MembershipGatePassDeductionSetter(
    private val membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
) : ((com.dalsalia.network.PointsDeductionConfig?) -> Unit) {
    override fun invoke(p1: PointsDeductionConfig?) {
        // A null argument is stored as-is and clears the config.
        membershipGatePassDeduction.value = p1
    }
}
