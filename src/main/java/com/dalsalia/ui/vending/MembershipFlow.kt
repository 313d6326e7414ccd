/*
 * Runs the network steps of membership checkout as top-level functions over Compose states the
 * caller owns: sign-in without a code, the step after sign-in, the redemption preview, and the
 * coupon list with its priced preview. The two preview functions share one rule. Each takes a new
 * number from its sequence counter before its request, and writes results only if no later call
 * has taken a number since, so a slow answer never overwrites a newer one. The rest is a
 * coupon-pick action and one-line getters and setters for those states.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.R
import com.dalsalia.network.ApiService
import com.dalsalia.network.CouponItem
import com.dalsalia.network.CouponListRequest
import com.dalsalia.network.CouponPreviewRequest
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewRequest
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.network.VendingCheckoutItem
import com.dalsalia.services.BalanceResult
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.SignInResult
import com.dalsalia.ui.vending.membership.MembershipStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * Signs in a number that needs no code (a verified or staff phone), then loads its balance, points
 * and deduction configs, and its coupons. Each result goes to its setter; a failure to [setError].
 */
internal suspend fun autoSignInAndFetchBalance(
    service: OctopusPaymentService,
    storeHID: String,
    ac: String,
    phone: String,
    setToken: (String) -> Unit,
    setMaskedPhone: (String) -> Unit,
    setBalance: (String) -> Unit,
    onSignInComplete: () -> Unit,
    setError: (String) -> Unit,
    loadCoupons: suspend (String) -> Unit,
    updatePointsWithGatePass: (Int) -> Unit,
    setHippoPoints: (Int) -> Unit,
    onGatePassConfig: (PointsDeductionConfig?) -> Unit,
    onHippoConfig: (PointsDeductionConfig?) -> Unit,
) {
    // Called with null in the last argument.
    val signIn = service.signIn(storeHID, ac, phone, null)
    if (signIn !is SignInResult.Success) {
        // Any result that is not Success is read as an Error; only its message is passed on, and
        // no setter runs.
        setError((signIn as SignInResult.Error).message)
        return
    }
    // The token is set before the balance is fetched, so if the balance fails the member keeps a
    // token while the error is shown.
    setToken(signIn.token)
    // A blank masked phone is skipped; a non-blank one from the balance replaces it.
    if (signIn.maskedPhone.isNotBlank()) setMaskedPhone(signIn.maskedPhone)
    when (val b = service.getBalance(storeHID, signIn.token)) {
        is BalanceResult.Success -> {
            setBalance(b.balance)
            if (b.maskedPhone.isNotBlank()) setMaskedPhone(b.maskedPhone)
            // The configs come first: the points update sets the toggles from them.
            onGatePassConfig(b.gatePassPointsDeduction)
            // Setting the hippo config before the points keeps both configs ahead of the points
            // update.
            onHippoConfig(b.hippoPointsDeduction)
            updatePointsWithGatePass(b.gatePassPoints)
            setHippoPoints(b.hippoPoints)
            // Runs only after every balance value is set, and before the coupons load.
            onSignInComplete()
            // Coupons load with the token from this sign-in, not from state.
            loadCoupons(signIn.token)
        }
        is BalanceResult.Error -> setError(b.message)
    }
}

/** After sign-in: the Buy tab goes on to the member step, the Redeem tab to the redemption preview. */
internal fun applyPostLoginStep(
    isRedeemTab: Boolean,
    membershipStepState: MutableState<MembershipStep>,
    storeHID: String,
    membershipLoginScope: CoroutineScope,
    vendingToken: MutableState<String?>,
    redeemCart: MutableState<Map<Int, Int>>,
    redemptionSeq: MutableIntState,
    redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    redemptionError: MutableState<String?>,
    redemptionLoading: MutableState<Boolean>,
    apiService: ApiService,
    groupId: Int,
    context: Context,
) {
    // The Redeem tab must be priced in points before confirmation, so the preview starts at once.
    if (isRedeemTab) {
        membershipStepState.value = MembershipStep.RedemptionConfirm
        // Launched, so this function returns without waiting; the token is read when the coroutine
        // runs.
        membershipLoginScope.launch {
            runRedemptionPreview(storeHID, vendingToken.value, redeemCart, redemptionSeq, redemptionPreview, redemptionError, redemptionLoading, apiService, groupId, context)
        }
    } else {
        membershipStepState.value = MembershipStep.Member
    }
}

/** Asks the server what the redeem cart costs in the member's points; only the latest request's answer is kept. */
internal suspend fun runRedemptionPreview(
    storeHID: String,
    token: String?,
    redeemCart: MutableState<Map<Int, Int>>,
    redemptionSeq: MutableIntState,
    redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    redemptionError: MutableState<String?>,
    redemptionLoading: MutableState<Boolean>,
    apiService: ApiService,
    groupId: Int,
    context: Context,
) {
    // For example, call A takes 3 and call B takes 4. When A's answer returns after B has started,
    // 3 is not 4, so A's answer is dropped.
    val seq = ++redemptionSeq.intValue
    redemptionLoading.value = true
    // Each cart entry maps product id to quantity and becomes one checkout item.
    val items = redeemCart.value.map { (id, qty) -> VendingCheckoutItem(id, qty) }
    val (preview, error) = try {
        val body = apiService.redemptionPreview(storeHID, groupId, "Bearer $token", RedemptionPreviewRequest(items)).body()
        // A null body or a false success flag yields the server's message, or the network-error
        // string when there is none.
        if (body?.success == true) body to null else null to (body?.message ?: context.getString(R.string.vending_network_error))
    } catch (e: Exception) {
        null to context.getString(R.string.vending_network_error)
    }
    // A stale call also leaves loading alone, because the newer call clears it.
    if (seq != redemptionSeq.intValue) return
    redemptionPreview.value = preview
    redemptionError.value = error
    redemptionLoading.value = false
}

/**
 * Loads the member's coupons for the cart, then the server's preview of the cart with its best
 * coupon (unless none was chosen) and the chosen points. Only the latest preview is kept.
 */
internal suspend fun loadCoupons(
    storeHID: String?,
    apiService: ApiService,
    groupId: Int,
    cart: MutableState<Map<Int, Int>>,
    coupons: MutableState<List<CouponItem>>,
    selectedCouponId: MutableState<Int?>,
    scope: CoroutineScope,
    vendingToken: MutableState<String?>,
    serverPreviewSeq: MutableIntState,
    serverPointsDeducted: MutableState<Int>,
    serverPointsDeductedAmount: MutableState<BigDecimal>,
    serverHippoPointsDeducted: MutableState<Int>,
    serverHippoPointsDeductedAmount: MutableState<BigDecimal>,
    serverPreviewLoading: MutableState<Boolean>,
    explicitlyNoCoupon: MutableState<Boolean>,
    useGatePassPoints: MutableState<Boolean>,
    useHippoPoints: MutableState<Boolean>,
    serverTotalAmount: MutableState<BigDecimal>,
    serverDiscountAmount: MutableState<BigDecimal>,
    serverFinalAmount: MutableState<BigDecimal>,
    vendingTokenValue: String?,
    isAutoSelect: Boolean = true,
) {
    // Without a store or a token this returns before touching the counter or the loading flag.
    if (storeHID == null || vendingTokenValue == null) return
    val auth = "Bearer $vendingTokenValue"
    val items = cart.value.map { (id, qty) -> VendingCheckoutItem(id, qty) }
    val seq = ++serverPreviewSeq.intValue
    serverPreviewLoading.value = true
    try {
        // The list is replaced only while this call is the latest; a null body keeps the old list.
        apiService.getCoupons(storeHID, groupId, auth, CouponListRequest(items)).body()?.let { if (seq == serverPreviewSeq.intValue) coupons.value = it.coupons }
        val preview = apiService.previewCoupon(
            storeHID, groupId, auth,
            CouponPreviewRequest(items, explicitlyNoCoupon.value, useGatePassPoints.value, useHippoPoints.value)
        ).body()
        if (preview != null && seq == serverPreviewSeq.intValue) {
            // The request carries no pick: the server applies its own coupon, so the selection shows
            // that one, on a fresh load and on a refresh alike.
            selectedCouponId.value = preview.userCouponId.takeIf { preview.hasCoupon }
            // The amounts become BigDecimal, the type the dialog compares and shows.
            serverTotalAmount.value = preview.totalAmount.toBigDecimal()
            serverDiscountAmount.value = preview.discountAmount.toBigDecimal()
            serverFinalAmount.value = preview.finalAmount.toBigDecimal()
            serverPointsDeducted.value = preview.pointsDeducted
            serverPointsDeductedAmount.value = preview.pointsDeductedAmount.toBigDecimal()
            serverHippoPointsDeducted.value = preview.hippoPointsDeducted
            serverHippoPointsDeductedAmount.value = preview.hippoPointsDeductedAmount.toBigDecimal()
        }
    } catch (_: Exception) {
        // The totals keep their last values; the next change of cart, coupon or points tries again.
    }
    // Only the latest call clears loading, so an earlier call that finishes first cannot hide the
    // spinner of a newer one.
    if (seq == serverPreviewSeq.intValue) serverPreviewLoading.value = false
}

/** Picks a coupon in the coupon list (the twin of [VendingCouponSelectionReset], which picks none). */
internal class CouponSelectAction(
    private val isSelectable: Boolean,
    private val item: CouponItem,
    private val scope: CoroutineScope,
    private val selectedCouponId: MutableState<Int?>,
    private val explicitlyNoCoupon: MutableState<Boolean>,
    private val membershipCountdownKey: MutableIntState,
    private val showCouponDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Picking a coupon also clears the no-coupon choice, and together these changes trigger a new
     * preview.
     */
    override fun invoke() {
        // A tap on a coupon that cannot be picked does nothing.
        if (!isSelectable) return
        setSelectedCouponId(selectedCouponId, item.id)
        setExplicitlyNoCoupon(explicitlyNoCoupon, false)
        // Adds one to the countdown key passed to the membership dialog.
        setMembershipCountdownKey(membershipCountdownKey, getMembershipCountdownKey(membershipCountdownKey) + 1)
        scope.launch {
            // Waits 200 ms before closing the list.
            delay(200)
            setShowCouponDialog(showCouponDialog, false)
        }
    }
}

// The membership, coupon and door state the pieces read and write.
internal fun vendingTokenValue(state: MutableState<String?>): String? = state.value
internal fun couponCodeValue(state: MutableState<String>): String = state.value
internal fun setCouponCode(state: MutableState<String>, value: String) { state.value = value }
internal fun couponClaimingValue(state: MutableState<Boolean>): Boolean = state.value
/**
 * Reads the same value as couponClaimingValue.
 */
internal fun isCouponClaiming(state: MutableState<Boolean>): Boolean = state.value
internal fun setCouponClaiming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCouponClaimSuccess(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
internal fun setCouponClaimMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setShowCouponDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowCouponCodeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Both countdown getters read the current seconds of a countdown state.
 */
internal fun getCouponDialogCountdown(state: MutableIntState): Int = state.intValue
internal fun getCouponCodeDialogCountdown(state: MutableIntState): Int = state.intValue
internal fun setSelectedCouponId(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun setExplicitlyNoCoupon(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getMembershipCountdownKey(state: MutableIntState): Int = state.intValue
internal fun setMembershipCountdownKey(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setCheckoutError(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Door-opening state kept next to the checkout accessors.
 */
internal fun setIsOpeningDoor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getDoorOpenDialogState(state: MutableState<DoorOpenDialogState?>): DoorOpenDialogState? = state.value
internal fun setDoorOpenDialogState(state: MutableState<DoorOpenDialogState?>, value: DoorOpenDialogState?) { state.value = value }
