/*
 * Forwards every argument unchanged to loadCoupons and adds, as the last argument, the token
 * currently held in vendingToken. The function keeps no state of its own. All cart, coupon,
 * preview, points and amount state lives in the MutableState holders the caller passes, and
 * loadCoupons receives those same holders.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.CouponItem
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/** Reload coupons from a membership token. */
internal suspend fun loadCouponsWithToken(
    storeHID: String, apiService: ApiService, groupId: Int,
    cart: MutableState<Map<Int, Int>>, coupons: MutableState<List<CouponItem>>,
    selectedCouponId: MutableState<Int?>, scope: CoroutineScope,
    vendingToken: MutableState<String?>,
    previewSeq: MutableIntState,
    serverPointsDeducted: MutableState<Int>,
    serverPointsDeductedAmount: MutableState<BigDecimal>,
    serverHippoPointsDeducted: MutableState<Int>,
    serverHippoPointsDeductedAmount: MutableState<BigDecimal>,
    previewLoading: MutableState<Boolean>,
    explicitlyNoCoupon: MutableState<Boolean>,
    useGatePassPoints: MutableState<Boolean>,
    useHippoPoints: MutableState<Boolean>,
    serverTotalAmount: MutableState<BigDecimal>,
    serverDiscountAmount: MutableState<BigDecimal>,
    serverFinalAmount: MutableState<BigDecimal>,
) {
    // The token is read once, so the final argument is the value held when this call began, even
    // though the same vendingToken holder is also passed.
    val token = vendingToken.value
    // Reuse the shared loadCoupons pipeline.
    loadCoupons(
        storeHID, apiService, groupId, cart, coupons, selectedCouponId, scope,
        vendingToken, previewSeq,
        serverPointsDeducted, serverPointsDeductedAmount,
        serverHippoPointsDeducted, serverHippoPointsDeductedAmount,
        previewLoading, explicitlyNoCoupon, useGatePassPoints, useHippoPoints,
        serverTotalAmount, serverDiscountAmount, serverFinalAmount,
        token,
    )
}
