/*
 * Claims the coupon code the user typed and, when the server accepts it, reloads the coupon list.
 * The trimmed code is posted with a bearer token built from the current vending token. The
 * server's success flag and its localized message go into the shared state holders. On a
 * successful claim, every cart, coupon, points and amount holder is handed to loadCoupons so the
 * list and its totals reflect the new coupon. The couponClaiming flag is cleared last, which
 * reopens the tap guard in claimCouponClickHandler.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.R
import com.dalsalia.network.ApiService
import com.dalsalia.network.ClaimCouponRequest
import com.dalsalia.network.CouponItem
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal

internal suspend fun claimCouponAndRefresh(
    apiService: ApiService,
    storeHID: String?,
    currentLanguage: LanguageManager.Language,
    ctx: Context,
    vendingToken: MutableState<String?>,
    couponCode: MutableState<String>,
    couponClaimSuccess: MutableState<Boolean?>,
    couponClaimMessage: MutableState<String?>,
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
    serverFinalAmount: MutableState<BigDecimal>,
    couponClaiming: MutableState<Boolean>
) {
    val token = "Bearer ${vendingTokenValue(vendingToken)}"
    // storeHID!! throws before any request is sent when the store id is null. Trimming means an
    // input of " ABC " is sent as "ABC".
    val response = apiService.claimCoupon(storeHID!!, token, ClaimCouponRequest(couponCodeValue(couponCode).trim()))
    val body = response.body()
    // A non-2xx status or an empty body both take the else branch, which shows a generic local
    // message instead of anything from the server.
    if (response.isSuccessful && body != null) {
        setCouponClaimSuccess(couponClaimSuccess, body.success)
        setCouponClaimMessage(couponClaimMessage, body.message.displayName(currentLanguage))
        // A 2xx reply with success = false still shows the server's message, but the coupon list
        // is left as it was.
        if (body.success) {
            loadCoupons(
                storeHID, apiService, groupId, cart, coupons, selectedCouponId,
                scope, vendingToken, previewSeq,
                serverPointsDeducted, serverPointsDeductedAmount,
                serverHippoPointsDeducted, serverHippoPointsDeductedAmount,
                previewLoading, explicitlyNoCoupon, useGatePassPoints, useHippoPoints,
                serverTotalAmount, serverDiscountAmount, serverFinalAmount,
                vendingTokenValue(vendingToken)
            )
        }
    } else {
        // Clearing the flag to false lets the UI treat this like a rejected claim rather than
        // leaving the result at null.
        setCouponClaimSuccess(couponClaimSuccess, false)
        setCouponClaimMessage(couponClaimMessage, ctx.getString(R.string.coupon_claim_failed))
    }
    // This runs only after the loadCoupons call has returned. The flag therefore stays set through
    // the refresh, and the click guard keeps ignoring taps until then.
    setCouponClaiming(couponClaiming, false)
}
