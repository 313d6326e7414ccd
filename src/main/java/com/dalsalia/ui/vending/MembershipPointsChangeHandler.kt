package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import com.dalsalia.network.PointsDeductionConfig

/**
 * Each points update also resets both point-usage toggles from their deduction configs.
 */
private class MembershipPointsChangeHandler(
    private val membershipPointsDelegate: MutableState<Int>,
    private val membershipGatePassDeductionDelegate: MutableState<PointsDeductionConfig?>,
    private val useGatePassPointsDelegate: MutableState<Boolean>,
    private val membershipHippoDeductionDelegate: MutableState<PointsDeductionConfig?>,
    private val useHippoPointsDelegate: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Both toggles are overwritten on every call, so a choice made before this update is
        // discarded.
        setMembershipPoints(membershipPointsDelegate, it)
        // Point usage defaults to on only where the matching deduction config is enabled
        setUseGatePassPoints(useGatePassPointsDelegate, getMembershipGatePassDeduction(membershipGatePassDeductionDelegate)?.enabled == true)
        // A null config counts as disabled, so its toggle is turned off.
        setUseHippoPoints(useHippoPointsDelegate, getMembershipHippoDeduction(membershipHippoDeductionDelegate)?.enabled == true)
    }
}
