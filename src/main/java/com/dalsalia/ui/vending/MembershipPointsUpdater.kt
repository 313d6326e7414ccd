/*
 * Serves as the callback that receives a member's points total and stores it, then switches on
 * each points-deduction toggle only when its matching config is enabled.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import com.dalsalia.network.PointsDeductionConfig

internal class MembershipPointsUpdater(
    private val membershipPoints: MutableState<Int?>,
    private val membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
    private val useGatePassPoints: MutableState<Boolean>,
    private val membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
    private val useHippoPoints: MutableState<Boolean>,
) : ((Int) -> Unit) {
    override fun invoke(p1: Int) {
        membershipPoints.value = p1
        // A null config counts as disabled, so the toggle turns off.
        useGatePassPoints.value = membershipGatePassDeduction.value?.enabled == true
        useHippoPoints.value = membershipHippoDeduction.value?.enabled == true
    }
}
