package com.dalsalia.services

import com.dalsalia.network.PointsDeductionConfig

sealed class BalanceResult {
    /**
     * A member's vending balance (HK$ text), masked phone, GatePass and Hippo points, and how each
     * kind of points may pay; a null config means the server sent none.
     */
    data class Success(
        val balance: String,
        val maskedPhone: String,
        val gatePassPoints: Int,
        val hippoPoints: Int,
        val hippoUserId: Int,
        val gatePassPointsDeduction: PointsDeductionConfig?,
        val hippoPointsDeduction: PointsDeductionConfig?
    ) : BalanceResult()
    data class Error(val message: String) : BalanceResult()
}
