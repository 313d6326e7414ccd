/*
 * Keeps one checkout's membership state as a single object of Compose states and draws the
 * membership dialog from it. MembershipCheckout reads every state into MembershipPaymentDialog. It
 * turns the dialog's callbacks into writes to those states, or into coroutines launched in one
 * remembered scope that pass the same state objects on to the sign-in, coupon and preview jobs.
 * Two effects price the cart again, one on entry and one on each change of token, coupon or points
 * choice. When their flags are set, the coupon list and coupon-code dialogs are drawn too, and
 * each hands its close action to a sixty-second countdown.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.decode.SvgDecoder
import com.dalsalia.R
import com.dalsalia.data.VendingGroup
import com.dalsalia.data.VendingProduct
import com.dalsalia.network.ApiService
import com.dalsalia.network.ChannelOption
import com.dalsalia.network.CouponItem
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.ui.components.AppDialog
import com.dalsalia.ui.vending.membership.CodeSendState
import com.dalsalia.ui.vending.membership.MembershipPaymentDialog
import com.dalsalia.ui.vending.membership.MembershipStep
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal

/** The signed-in member, the code sending, coupons and points of one checkout. */
internal class MembershipState {
    /**
     * Set true by open and false by onDismiss and logOut; MembershipCheckout itself never reads
     * it.
     */
    val showDialog = mutableStateOf(false)
    /**
     * The screen MembershipPaymentDialog shows. It is written by open, onStepChange, the
     * channel-selection callback and the sign-in jobs that receive it.
     */
    val step = mutableStateOf<MembershipStep>(MembershipStep.Intro)
    /**
     * Non-null means signed in: open then skips the phone steps, both LaunchedEffects in
     * MembershipCheckout key on it, and logOut sets it back to null.
     */
    val vendingToken = mutableStateOf<String?>(null)
    val maskedPhone = mutableStateOf<String?>(null)
    /**
     * Null until a balance is loaded; the dialog is given zero in that case.
     */
    val balance = mutableStateOf<BigDecimal?>(null)
    val error = mutableStateOf<String?>(null)
    val busy = mutableStateOf(false)
    /**
     * Both point counts stay null until loaded, and the dialog is given 0 for null.
     */
    val points = mutableStateOf<Int?>(null)
    val hippoPoints = mutableStateOf<Int?>(null)
    /**
     * Deduction configs for the two kinds of points; null when none has been loaded.
     */
    val gatePassDeduction = mutableStateOf<PointsDeductionConfig?>(null)
    val hippoDeduction = mutableStateOf<PointsDeductionConfig?>(null)
    /**
     * Both toggles are keys of the totals effect in MembershipCheckout, so flipping either asks
     * the server for a new preview.
     */
    val useGatePassPoints = mutableStateOf(false)
    val useHippoPoints = mutableStateOf(false)
    val channelsLoading = mutableStateOf(false)
    val channelOptions = mutableStateOf<List<ChannelOption>?>(null)
    /**
     * Default channel for sending a code. onEnterCode uses it, and onSelectChannelAndSend falls
     * back to it when no channel is passed.
     */
    val channelDefault = mutableStateOf("whatsapp")
    val lastChannel = mutableStateOf<String?>(null)
    val channel = mutableStateOf("whatsapp")
    val voiceCallLanguage = mutableStateOf<String?>(null)
    val codeSendState = mutableStateOf<CodeSendState>(CodeSendState.Sending)
    /**
     * Passed to both the dialog and sendCodeAndSignIn.
     */
    val codeSendNonce = mutableStateOf(0)
    /**
     * True only when channel selection was opened from the code-input step; fetching channels from
     * the phone step sets it false.
     */
    val channelSelectionFromCodeInput = mutableStateOf(false)
    /**
     * Each sendCode adds its channel before sending, so repeats leave the set unchanged; fetching
     * the channel options again empties it.
     */
    val triedChannels = mutableStateOf(emptySet<String>())
    /**
     * Sequence counter for runRedemptionPreview: each call takes the next number, and an answer
     * whose number is no longer the latest is dropped.
     */
    val redemptionSeq = mutableIntStateOf(0)
    val redemptionPreview = mutableStateOf<RedemptionPreviewResponse?>(null)
    val redemptionError = mutableStateOf<String?>(null)
    val redemptionLoading = mutableStateOf(false)
    val coupons = mutableStateOf<List<CouponItem>>(emptyList())
    val selectedCouponId = mutableStateOf<Int?>(null)
    /**
     * True when the member chose no coupon. It goes into the preview request, and while it is true
     * the coupon list marks no row as selected.
     */
    val explicitlyNoCoupon = mutableStateOf(false)
    /**
     * Sequence counter for loadCoupons, used the same way as redemptionSeq.
     */
    val previewSeq = mutableIntStateOf(0)
    val previewLoading = mutableStateOf(false)
    /**
     * Server preview results. The dialog gets effectiveTotal only while serverTotalAmount is above
     * zero, so after logOut resets the totals to zero, effectiveTotal becomes null.
     */
    val serverPointsDeducted = mutableStateOf(0)
    val serverPointsDeductedAmount = mutableStateOf(BigDecimal.ZERO)
    val serverHippoPointsDeducted = mutableStateOf(0)
    val serverHippoPointsDeductedAmount = mutableStateOf(BigDecimal.ZERO)
    val serverTotalAmount = mutableStateOf(BigDecimal.ZERO)
    val serverDiscountAmount = mutableStateOf(BigDecimal.ZERO)
    val serverFinalAmount = mutableStateOf(BigDecimal.ZERO)
    /**
     * Passed to the dialog as countdownKey. CouponSelectAction adds one to it each time a coupon
     * is picked.
     */
    val countdownKey = mutableIntStateOf(0)
    /**
     * While either coupon dialog is shown, the membership dialog gets isPaused true.
     */
    val showCouponDialog = mutableStateOf(false)
    val showCouponCodeDialog = mutableStateOf(false)
    val couponCode = mutableStateOf("")
    val couponClaiming = mutableStateOf(false)
    /**
     * Null, true or false. True triggers the effect in CouponCodeDialog, which sets it back to
     * null so a later success can trigger the effect again.
     */
    val couponClaimSuccess = mutableStateOf<Boolean?>(null)
    val couponClaimMessage = mutableStateOf<String?>(null)
    /**
     * Handed to CheckoutLogOutAction together with logOut.
     */
    val checkoutError = mutableStateOf<String?>(null)

    /** The checkout button: a signed-in member goes on at once, else the Buy tab starts at the intro and Redeem at the phone. */
    fun open(isRedeemTab: Boolean) {
        // Clears the error left from an earlier attempt before the dialog shows again.
        error.value = null
        // For example, a token on the Redeem tab gives RedemptionConfirm, and no token on the Buy
        // tab gives Intro.
        step.value = when {
            vendingToken.value != null -> if (isRedeemTab) MembershipStep.RedemptionConfirm else MembershipStep.Member
            isRedeemTab -> MembershipStep.PhoneInput
            else -> MembershipStep.Intro
        }
        showDialog.value = true
    }

    /**
     * Drops the token and every member-derived value: balance, points, coupons, the coupon choice
     * and the server totals. The next open then starts from Intro or PhoneInput, and
     * effectiveTotal reads null.
     */
    fun logOut() {
        vendingToken.value = null
        maskedPhone.value = null
        balance.value = null
        points.value = null
        hippoPoints.value = null
        coupons.value = emptyList()
        selectedCouponId.value = null
        explicitlyNoCoupon.value = false
        serverTotalAmount.value = BigDecimal.ZERO
        serverDiscountAmount.value = BigDecimal.ZERO
        serverFinalAmount.value = BigDecimal.ZERO
        serverPointsDeducted.value = 0
        serverPointsDeductedAmount.value = BigDecimal.ZERO
        serverHippoPointsDeducted.value = 0
        serverHippoPointsDeductedAmount.value = BigDecimal.ZERO
        // Closing the dialog comes last, after all the values are cleared.
        showDialog.value = false
    }
}

/** The membership dialog of the checkout, with its coupon dialogs, wired to the sign-in, coupon and payment jobs. */
@Composable
internal fun MembershipCheckout(
    membership: MembershipState,
    storeHID: String,
    groupId: Int,
    group: VendingGroup?,
    apiService: ApiService,
    octopusPaymentService: OctopusPaymentService,
    currentLanguage: LanguageManager.Language,
    isRedeemTab: Boolean,
    cart: MutableState<Map<Int, Int>>,
    redeemCart: MutableState<Map<Int, Int>>,
    products: MutableState<List<VendingProduct>>,
    cartTotal: BigDecimal,
    memberTotal: BigDecimal,
    cartPointsEarned: Int,
    onPayWithBalance: () -> Unit,
    onSkipAndPay: (PaymentMethod) -> Unit,
    onTopup: (PaymentMethod, Long, Boolean) -> Unit,
    onConfirmRedemption: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when MembershipCheckout leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // One SVG-capable image loader per context, kept across recompositions.
    val svgImageLoader = remember(context) { ImageLoader.Builder(context).components { add(SvgDecoder.Factory()) }.build() }
    val m = membership
    // Any language other than English is sent as "zh".
    val langCode = if (currentLanguage == LanguageManager.Language.ENGLISH) "en" else "zh"

    // Bound here to all the coupon and preview states; the sign-in jobs call it with the new
    // token.
    val loadCouponsOnSignIn: suspend (String) -> Unit = {
        loadCouponsWithToken(
            storeHID, apiService, groupId, cart, m.coupons, m.selectedCouponId, scope, m.vendingToken, m.previewSeq,
            m.serverPointsDeducted, m.serverPointsDeductedAmount, m.serverHippoPointsDeducted, m.serverHippoPointsDeductedAmount,
            m.previewLoading, m.explicitlyNoCoupon, m.useGatePassPoints, m.useHippoPoints,
            m.serverTotalAmount, m.serverDiscountAmount, m.serverFinalAmount,
        )
    }
    // Arguments are area code, phone and channel. The channel goes into triedChannels at once,
    // before the coroutine is launched.
    val sendCode: (String, String, String) -> Unit = { ac, phone, channel ->
        m.triedChannels.value = m.triedChannels.value + channel
        scope.launch {
            // The two failure strings are resolved from the context before the call and passed in
            // as text.
            sendCodeAndSignIn(
                octopusPaymentService, storeHID, ac, phone, channel, langCode, loadCouponsOnSignIn,
                context.getString(R.string.code_send_failed), context.getString(R.string.sign_in_failed),
                m.codeSendState, m.error, m.step, m.channel, m.voiceCallLanguage, m.vendingToken, m.maskedPhone, m.balance,
                isRedeemTab, scope, redeemCart, m.redemptionSeq, m.redemptionPreview, m.redemptionError, m.redemptionLoading,
                apiService, groupId, context, m.points, m.gatePassDeduction, m.useGatePassPoints, m.hippoDeduction,
                m.useHippoPoints, m.hippoPoints, m.codeSendNonce,
            )
        }
    }

    // A member already signed in may have changed the redeem cart since: it is priced again.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time MembershipCheckout enters the composition.
        if (isRedeemTab && m.vendingToken.value != null) runRedemptionPreview(
            storeHID, m.vendingToken.value, redeemCart, m.redemptionSeq, m.redemptionPreview, m.redemptionError,
            m.redemptionLoading, apiService, groupId, context
        )
    }
    // A new choice of coupon or points (and each opening) asks the server for the totals again.
    LaunchedEffect(m.vendingToken.value, m.selectedCouponId.value, m.explicitlyNoCoupon.value, m.useGatePassPoints.value, m.useHippoPoints.value) {
        // The Redeem tab is priced by runRedemptionPreview instead, and nothing is fetched without
        // a token.
        if (m.vendingToken.value == null || isRedeemTab) return@LaunchedEffect
        // Receives the same coupon and total states as loadCouponsOnSignIn.
        refreshCoupons(
            m.vendingToken, storeHID, apiService, groupId, cart, m.coupons, m.selectedCouponId, scope, m.previewSeq,
            m.serverPointsDeducted, m.serverPointsDeductedAmount, m.serverHippoPointsDeducted, m.serverHippoPointsDeductedAmount,
            m.previewLoading, m.explicitlyNoCoupon, m.useGatePassPoints, m.useHippoPoints,
            m.serverTotalAmount, m.serverDiscountAmount, m.serverFinalAmount,
        )
    }

    // Null when no id is chosen or the id is not in the list; selectedCouponName is then null.
    val selectedCoupon = m.coupons.value.firstOrNull { it.id == m.selectedCouponId.value }
    // Every argument is read from state here, so a change to any of them recomposes the dialog.
    // confirmPhone is true unless the group says false, and a null group counts as true.
    // hasMemberDiscount needs a group that reports it.
    MembershipPaymentDialog(
        currentStep = m.step.value,
        cartTotal = cartTotal,
        memberTotal = memberTotal,
        hasMemberDiscount = group?.hasMemberDiscount() == true,
        cartPointsEarned = cartPointsEarned,
        svgImageLoader = svgImageLoader,
        onStepChange = { m.step.value = it },
        onSkipDiscount = onSkipAndPay,
        onDismiss = { m.showDialog.value = false },
        confirmPhone = group?.confirmPhone != false,
        isRedemption = isRedeemTab,
        channelsLoading = m.channelsLoading.value,
        codeSendNonce = m.codeSendNonce.value,
        errorMessage = m.error.value,
        channelSelectionFromCodeInput = m.channelSelectionFromCodeInput.value,
        triedChannels = m.triedChannels.value,
        channelOptions = m.channelOptions.value.orEmpty(),
        lastChannel = m.lastChannel.value,
        currentLanguage = currentLanguage,
        isBusy = m.busy.value,
        codeSendState = m.codeSendState.value,
        currentChannel = m.channel.value,
        voiceCallLanguage = m.voiceCallLanguage.value,
        maskedPhone = m.maskedPhone.value,
        balance = m.balance.value ?: BigDecimal.ZERO,
        effectiveTotal = m.serverFinalAmount.value.takeIf { m.serverTotalAmount.value > BigDecimal.ZERO },
        selectedCouponName = selectedCoupon?.name,
        couponDiscountAmount = m.serverDiscountAmount.value,
        membershipPoints = m.points.value ?: 0,
        membershipHippoPoints = m.hippoPoints.value ?: 0,
        gatePassPointsDeduction = m.gatePassDeduction.value,
        hippoPointsDeduction = m.hippoDeduction.value,
        useGatePassPoints = m.useGatePassPoints.value,
        useHippoPoints = m.useHippoPoints.value,
        previewLoading = m.previewLoading.value,
        serverPointsDeducted = m.serverPointsDeducted.value,
        serverPointsDeductedAmount = m.serverPointsDeductedAmount.value,
        serverHippoPointsDeducted = m.serverHippoPointsDeducted.value,
        serverHippoPointsDeductedAmount = m.serverHippoPointsDeductedAmount.value,
        countdownKey = m.countdownKey.intValue,
        isPaused = m.showCouponDialog.value || m.showCouponCodeDialog.value,
        redemptionPreview = m.redemptionPreview.value,
        redemptionLoading = m.redemptionLoading.value,
        redemptionError = m.redemptionError.value,
        defaultChannel = m.channelDefault.value,
        onFetchChannelOptionsAndTransition = { ac, phone ->
            m.channelsLoading.value = true
            m.channelSelectionFromCodeInput.value = false
            m.triedChannels.value = emptySet()
            scope.launch {
                // Runs after channelsLoading is set true and triedChannels is emptied, so the
                // dialog shows loading from a clean list of tried channels.
                loadChannelOptions(
                    apiService, storeHID, ac, phone, octopusPaymentService, loadCouponsOnSignIn,
                    context.getString(R.string.channel_load_failed), m.channelsLoading, m.vendingToken, m.maskedPhone,
                    m.balance, isRedeemTab, m.step, scope, redeemCart, m.redemptionSeq, m.redemptionPreview,
                    m.redemptionError, m.redemptionLoading, groupId, context, m.error, m.points, m.gatePassDeduction,
                    m.useGatePassPoints, m.hippoDeduction, m.useHippoPoints, m.hippoPoints, m.channelOptions,
                    m.channelDefault, m.lastChannel,
                )
            }
        },
        onEnterCode = { ac, phone -> sendCode(ac, phone, m.channelDefault.value) },
        onOpenChannelSelection = {
            (m.step.value as? MembershipStep.CodeInput)?.let { step ->
                if (m.channelOptions.value.isNullOrEmpty()) m.channelOptions.value = listOf(ChannelOption.fallback())
                // Only acts while the step is CodeInput. With no options loaded, it falls back to
                // the single ChannelOption.fallback() before switching.
                m.channelSelectionFromCodeInput.value = true
                // The new step keeps the area code and phone of the code-input step.
                m.step.value = MembershipStep.ChannelSelection(step.areaCode, step.phone)
            }
        },
        onPayWithBalance = onPayWithBalance,
        onTopupAndCheckout = { method, dimes -> onTopup(method, dimes, false) },
        onRedemptionShortfallPay = { method, dimes -> onTopup(method, dimes, true) },
        onConfirmRedemption = onConfirmRedemption,
        onLogoutAndDismiss = CheckoutLogOutAction({ m.logOut() }, m.checkoutError),
        onCouponClick = { setShowCouponDialog(m.showCouponDialog, true) },
        onSetPointsSelection = { gatePass, hippo ->
            m.useGatePassPoints.value = gatePass
            m.useHippoPoints.value = hippo
        },
        onSelectChannelAndSend = { ac, phone, channel -> sendCode(ac, phone, channel ?: m.channelDefault.value) },
        onVerifyCode = { ac, phone, code ->
            scope.launch {
                // busy and error are passed so that the dialog's isBusy and errorMessage follow
                // the verification.
                signInAndLoadMembership(
                    octopusPaymentService, storeHID, ac, phone, code, isRedeemTab, m.busy, m.error, m.vendingToken,
                    m.maskedPhone, m.balance, m.points, m.hippoPoints, m.gatePassDeduction, m.hippoDeduction,
                    m.useGatePassPoints, m.useHippoPoints, m.step, scope, redeemCart, m.redemptionSeq, m.redemptionPreview,
                    m.redemptionError, m.redemptionLoading, apiService, groupId, context, cart, m.coupons,
                    m.selectedCouponId, m.previewSeq, m.serverPointsDeducted, m.serverPointsDeductedAmount,
                    m.serverHippoPointsDeducted, m.serverHippoPointsDeductedAmount, m.previewLoading,
                    m.explicitlyNoCoupon, m.serverTotalAmount, m.serverDiscountAmount, m.serverFinalAmount,
                )
            }
        },
    )

    // Each flag draws its dialog in addition to the membership dialog, which stays paused while
    // either is shown.
    if (m.showCouponDialog.value) CouponListDialog(m, currentLanguage, scope)
    if (m.showCouponCodeDialog.value) CouponCodeDialog(m, storeHID, groupId, apiService, currentLanguage, cart, scope)
}

/** Counts [seconds] down once per second, then runs [onTimeout]. */
@Composable
private fun dialogCountdown(seconds: Int, onTimeout: () -> Unit): MutableIntState {
    // Remembered without a key, so seconds is read only when this first enters the composition;
    // reopening the dialog starts a fresh count.
    val left = remember { mutableIntStateOf(seconds) }
    // Keyed on Unit, so one loop runs per appearance. With 60 it ticks 60 times, about a minute,
    // then calls onTimeout; with 0 or less it calls onTimeout at once. Leaving the composition
    // cancels the effect before onTimeout.
    LaunchedEffect(Unit) {
        while (left.intValue > 0) {
            delay(1000)
            left.intValue--
        }
        onTimeout()
    }
    // Returned so the dialog buttons can show the seconds left.
    return left
}

/**
 * Lists the member's coupons with a no-coupon button and a button to enter a code, under a
 * sixty-second countdown.
 */
@Composable
private fun CouponListDialog(m: MembershipState, currentLanguage: LanguageManager.Language, scope: CoroutineScope) {
    // One dismiss action serves the timeout, an outside dismiss and the bottom button.
    val dismiss = VendingMembershipCountdownDismiss(m.countdownKey, m.showCouponDialog)
    val countdown = dialogCountdown(60, dismiss)
    AppDialog(onDismissRequest = dismiss) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.coupon_select_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (m.coupons.value.isEmpty()) Text(stringResource(R.string.coupon_no_available))
            // A coupon is available when its status is empty or "unused". It is selectable only if
            // it also has no unavailable reason. For example, an "unused" coupon with a reason is
            // shown as available but cannot be picked.
            m.coupons.value.forEach { item ->
                val isAvailable = item.status.isEmpty() || item.status == "unused"
                // The reason is given only when the coupon reports one, in the current language.
                val reason = if (item.hasUnavailableReason) item.unavailable.displayName(currentLanguage) else null
                // A row counts as selected only when its id matches and the member has not chosen
                // no coupon.
                CouponItemRow(
                    item, currentLanguage, reason, item.id == m.selectedCouponId.value && !m.explicitlyNoCoupon.value,
                    isAvailable && reason == null, isAvailable, scope, m.selectedCouponId, m.explicitlyNoCoupon,
                    m.countdownKey, m.showCouponDialog
                ).Content()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picks no coupon, the counterpart of CouponSelectAction.
                OutlinedButton(onClick = VendingCouponSelectionReset(scope, m.selectedCouponId, m.explicitlyNoCoupon, m.countdownKey, m.showCouponDialog)) {
                    Text(stringResource(R.string.coupon_no_use))
                }
                OutlinedButton(onClick = VendingCouponDialogOpenCodeDialog(m.showCouponDialog, m.couponCode, m.couponClaimMessage, m.showCouponCodeDialog)) {
                    Text(stringResource(R.string.coupon_input_code))
                }
            }
            // The close button shows the countdown from dialogCountdown.
            Button(onClick = dismiss) { VendingCouponDialogCountdownText(countdown) }
        }
    }
}

/**
 * Takes a coupon code, claims it on the server and closes itself, or the countdown closes it.
 */
@Composable
private fun CouponCodeDialog(
    m: MembershipState,
    storeHID: String,
    groupId: Int,
    apiService: ApiService,
    currentLanguage: LanguageManager.Language,
    cart: MutableState<Map<Int, Int>>,
    scope: CoroutineScope,
) {
    val context = LocalContext.current
    // One close action serves the timeout, an outside dismiss and the countdown button.
    val close = VendingCouponCodeDialogReset(m.showCouponCodeDialog, m.couponCode, m.couponClaimMessage, m.showCouponDialog)
    val countdown = dialogCountdown(60, close)
    val focus = remember { FocusRequester() }
    // Asks for focus once when the dialog appears.
    LaunchedEffect(Unit) { VendingCouponCodeFocusRequest(focus) }
    // A claimed coupon closes the code dialog and then the list: the totals already count it.
    LaunchedEffect(m.couponClaimSuccess.value) {
        // The flag is reset to null before closing, so the next true value triggers the effect
        // again.
        if (m.couponClaimSuccess.value == true) {
            m.couponClaimSuccess.value = null
            setShowCouponCodeDialog(m.showCouponCodeDialog, false)
            VendingCouponDialogHideAfterDelay(m.showCouponDialog)
        }
    }
    AppDialog(onDismissRequest = close) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.coupon_input_code), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Input goes through VendingCouponCodeDigitsFilter before it reaches couponCode.
            OutlinedTextField(
                value = couponCodeValue(m.couponCode),
                onValueChange = VendingCouponCodeDigitsFilter(m.couponCode),
                label = { Text(stringResource(R.string.coupon_code_hint)) },
                singleLine = true,
                modifier = Modifier.focusRequester(focus)
            )
            // The claim message is shown only when one is set.
            m.couponClaimMessage.value?.let { Text(it) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = close) { VendingCouponCodeDialogCountdownText(countdown) }
                // The claim handler gets the full coupon and total state, so a claimed coupon can
                // be priced in right away.
                Button(
                    onClick = claimCouponClickHandler(
                        scope, m.couponCode, m.couponClaiming, apiService, storeHID, currentLanguage, context,
                        m.vendingToken, m.couponClaimSuccess, m.couponClaimMessage, groupId, cart, m.coupons,
                        m.selectedCouponId, m.previewSeq, m.serverPointsDeducted, m.serverPointsDeductedAmount,
                        m.serverHippoPointsDeducted, m.serverHippoPointsDeductedAmount, m.previewLoading,
                        m.explicitlyNoCoupon, m.useGatePassPoints, m.useHippoPoints,
                        m.serverTotalAmount, m.serverDiscountAmount, m.serverFinalAmount,
                    )
                ) { VendingCouponClaimButtonContent(m.couponClaiming) }
            }
        }
    }
}
