/*
 * Reloads the coupon list without claiming anything first. It forwards its state holders to
 * loadCoupons by name and makes no network call of its own. Two holders are renamed on the way:
 * previewSeq becomes serverPreviewSeq and previewLoading becomes serverPreviewLoading.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.CouponItem
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal

/**
 * storeHID may be null here; it is passed through to loadCoupons without any check.
 */
internal suspend fun refreshCoupons(
    vendingToken: MutableState<String?>,
    storeHID: String?,
    apiService: ApiService,
    groupId: Int,
    cart: MutableState<Map<Int, Int>>,
    coupons: MutableState<List<CouponItem>>,
    selectedCouponId: MutableState<Int?>,
    scope: CoroutineScope,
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
    serverFinalAmount: MutableState<BigDecimal>
) {
    // The token is read once through vendingTokenValue and passed as a plain string, alongside the
    // holder it came from. This call sets isAutoSelect to false explicitly.
    loadCoupons(
        storeHID = storeHID,
        apiService = apiService,
        groupId = groupId,
        cart = cart,
        coupons = coupons,
        selectedCouponId = selectedCouponId,
        scope = scope,
        vendingToken = vendingToken,
        serverPreviewSeq = previewSeq,
        serverPointsDeducted = serverPointsDeducted,
        serverPointsDeductedAmount = serverPointsDeductedAmount,
        serverHippoPointsDeducted = serverHippoPointsDeducted,
        serverHippoPointsDeductedAmount = serverHippoPointsDeductedAmount,
        serverPreviewLoading = previewLoading,
        explicitlyNoCoupon = explicitlyNoCoupon,
        useGatePassPoints = useGatePassPoints,
        useHippoPoints = useHippoPoints,
        serverTotalAmount = serverTotalAmount,
        serverDiscountAmount = serverDiscountAmount,
        serverFinalAmount = serverFinalAmount,
        vendingTokenValue = vendingTokenValue(vendingToken),
        isAutoSelect = false
    )
}
