/*
 * Builds the click handler for the claim-coupon button. The returned lambda checks that the typed
 * code is non-blank and that no claim is already running. It then sets couponClaiming and launches
 * claimCouponAndRefresh in the given scope. The flag acts as a gate shared by the two functions:
 * this lambda sets it, and claimCouponAndRefresh clears it when it finishes. All other state
 * holders pass straight through unchanged.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.CouponItem
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * Each call returns a new lambda that captures the state holders rather than their values. Code,
 * flag and token are therefore read at tap time, not when the handler is built.
 */
internal fun claimCouponClickHandler(
    scope: CoroutineScope,
    couponCode: MutableState<String>,
    couponClaiming: MutableState<Boolean>,
    apiService: ApiService,
    storeHID: String?,
    currentLanguage: LanguageManager.Language,
    ctx: Context,
    vendingToken: MutableState<String?>,
    couponClaimSuccess: MutableState<Boolean?>,
    couponClaimMessage: MutableState<String?>,
    groupId: Int,
    cart: MutableState<Map<Int, Int>>,
    coupons: MutableState<List<CouponItem>>,
    selectedCouponId: MutableState<Int?>,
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
): () -> Unit = {
    // Ignore the tap while the code is blank or a claim is still running.
    if (couponCodeValue(couponCode).isNotBlank() && !couponClaimingValue(couponClaiming)) {
        // Setting the flag before launching means a second tap that arrives before the coroutine
        // starts already sees true and is ignored.
        setCouponClaiming(couponClaiming, true)
        // launch returns at once, so the tap handler never waits for the network call.
        scope.launch {
            // couponClaiming is passed last so the callee can reset it once the claim and the
            // refresh are done.
            claimCouponAndRefresh(
                apiService, storeHID, currentLanguage, ctx,
                vendingToken, couponCode, couponClaimSuccess, couponClaimMessage,
                groupId, cart, coupons, selectedCouponId,
                scope, previewSeq,
                serverPointsDeducted, serverPointsDeductedAmount,
                serverHippoPointsDeducted, serverHippoPointsDeductedAmount,
                previewLoading, explicitlyNoCoupon,
                useGatePassPoints, useHippoPoints,
                serverTotalAmount, serverDiscountAmount, serverFinalAmount,
                couponClaiming
            )
        }
    }
}
