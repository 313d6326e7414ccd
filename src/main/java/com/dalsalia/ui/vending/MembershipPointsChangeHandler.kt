/*
 * Handles a new points value by storing it, then turning each points-use toggle on only when its
 * deduction config is present and enabled. The configs are read at call time, so they must be set
 * before this runs.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

import com.dalsalia.network.PointsDeductionConfig

private class MembershipPointsChangeHandler(
    private val membershipPoints: MutableState<Int>,
    private val membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
    private val useGatePassPoints: MutableState<Boolean>,
    private val membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
    private val useHippoPoints: MutableState<Boolean>,
) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        membershipPoints.value = it
        // A null config counts as disabled and turns the toggle off.
        useGatePassPoints.value = membershipGatePassDeduction.value?.enabled == true
        useHippoPoints.value = membershipHippoDeduction.value?.enabled == true
    }
}
