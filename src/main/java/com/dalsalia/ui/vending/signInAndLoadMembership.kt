/*
 * Signs a member in with a phone number and code, loads their balance and points into Compose
 * state, and moves the membership flow to its next step. Control runs sign-in, then a balance
 * fetch with the new token, then applyPostLoginStep, and on the non-redeem tab a coupon refresh.
 * Every result lands in MutableState holders the caller shares with the screen, while
 * membershipBusy and membershipError report progress and failure.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.CouponItem
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.services.BalanceResult
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.SignInResult
import com.dalsalia.ui.vending.membership.MembershipStep
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns early on a failed sign-in. Otherwise it writes the session token before reading the
 * balance, because the balance call and the later steps read the token back from vendingToken.
 */
internal suspend fun CoroutineScope.signInAndLoadMembership(
    octopusPaymentService: OctopusPaymentService,
    storeHID: String,
    ac: String,
    phone: String,
    code: String,
    isRedeemTab: Boolean,
    membershipBusy: MutableState<Boolean>,
    membershipError: MutableState<String?>,
    vendingToken: MutableState<String?>,
    membershipMaskedPhone: MutableState<String?>,
    membershipBalance: MutableState<BigDecimal?>,
    membershipPoints: MutableState<Int?>,
    membershipHippoPoints: MutableState<Int?>,
    membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
    membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
    useGatePassPoints: MutableState<Boolean>,
    useHippoPoints: MutableState<Boolean>,
    membershipStep: MutableState<MembershipStep>,
    scope: CoroutineScope,
    redeemCart: MutableState<Map<Int, Int>>,
    redemptionSeq: MutableIntState,
    redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    redemptionError: MutableState<String?>,
    redemptionLoading: MutableState<Boolean>,
    apiService: ApiService,
    groupId: Int,
    context: Context,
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
    serverTotalAmount: MutableState<BigDecimal>,
    serverDiscountAmount: MutableState<BigDecimal>,
    serverFinalAmount: MutableState<BigDecimal>,
) {
    // Clearing the old error first keeps a message from a previous attempt from showing while this
    // one runs.
    membershipBusy.value = true
    membershipError.value = null
    val r = octopusPaymentService.signIn(storeHID, ac, phone, code)
    if (r !is SignInResult.Success) {
        membershipBusy.value = false
        // Any non-Success result that is not an Error, or an Error with a null message, falls back
        // to the fixed text.
        membershipError.value = (r as? SignInResult.Error)?.message ?: "Verification failed"
        return
    }
    vendingToken.value = r.token
    // A blank masked phone leaves any earlier value in place; the balance response below may still
    // override it.
    if (r.maskedPhone.isNotBlank()) membershipMaskedPhone.value = r.maskedPhone
    // orEmpty only satisfies the nullable state type here, since the token was assigned on the
    // line above.
    val b = octopusPaymentService.getBalance(storeHID, vendingToken.value.orEmpty())
    // Busy clears before the branch, so it ends false whether the balance call succeeds, fails or
    // returns neither result.
    membershipBusy.value = false
    if (b is BalanceResult.Success) {
        // An unparseable balance string stores null rather than throwing.
        membershipBalance.value = b.balance.toBigDecimalOrNull()
        membershipPoints.value = b.gatePassPoints
        membershipHippoPoints.value = b.hippoPoints
        membershipGatePassDeduction.value = b.gatePassPointsDeduction
        membershipHippoDeduction.value = b.hippoPointsDeduction
        // Each points toggle starts from the server's enabled flag; a missing deduction config
        // gives false.
        useGatePassPoints.value = b.gatePassPointsDeduction?.enabled == true
        useHippoPoints.value = b.hippoPointsDeduction?.enabled == true
        if (b.maskedPhone.isNotBlank()) membershipMaskedPhone.value = b.maskedPhone
        // Runs only after balance and deduction state are set, so the next step sees the loaded
        // membership data.
        applyPostLoginStep(
            isRedeemTab, membershipStep, storeHID, scope, vendingToken,
            redeemCart, redemptionSeq, redemptionPreview, redemptionError,
            redemptionLoading, apiService, groupId, context,
        )
        if (!isRedeemTab) {
            // Runs as a child of this coroutine, not of the screen scope
            launch {
                // refreshCoupons gets the same toggle states just set above, so its preview starts
                // from the server defaults.
                refreshCoupons(
                    vendingToken, storeHID, apiService, groupId, cart, coupons, selectedCouponId,
                    scope, previewSeq, serverPointsDeducted, serverPointsDeductedAmount,
                    serverHippoPointsDeducted, serverHippoPointsDeductedAmount,
                    previewLoading, explicitlyNoCoupon, useGatePassPoints, useHippoPoints,
                    serverTotalAmount, serverDiscountAmount, serverFinalAmount,
                )
            }
        }
    } else if (b is BalanceResult.Error) {
        // A failed balance load leaves the member signed in with the token kept, but shows the
        // error and skips the step change.
        membershipError.value = b.message
    }
}
