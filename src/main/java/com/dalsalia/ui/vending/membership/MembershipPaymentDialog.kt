/*
 * Compose screens for a membership checkout dialog that walks a customer from an intro, through
 * phone and code entry, to paying with the member balance or confirming a points redemption.
 * MembershipPaymentDialog only forwards its values and callbacks, all hoisted by the caller, to
 * MembershipStepContent, which picks the screen for the current step. Each screen reads those
 * values and reports actions back through callbacks rather than changing shared state. The only
 * local state is the phone text, the idle countdowns and the points-modal flags. The member and
 * redemption screens share one idle countdown helper, and both turn any amount missing beyond the
 * balance into whole dimes, rounded up, before handing it to a payment callback. Small action
 * builders and alert pieces at the end wrap MutableState flags for the phone and channel steps.
 */
package com.dalsalia.ui.vending.membership

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalsalia.R
import com.dalsalia.network.ChannelOption
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.ui.components.AppDialog
import com.dalsalia.ui.components.PhoneInputForm
import com.dalsalia.ui.components.VerificationForm
import com.dalsalia.ui.vending.PaymentMethod
import com.dalsalia.ui.vending.formatPrice
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.delay
import java.math.BigDecimal
import java.math.RoundingMode

/** Seconds the member and redemption steps wait, untouched, before they close. */
private const val MEMBER_IDLE_SECONDS = 60

/** The checkout's membership dialog: one step of [MembershipStepContent] at a time. */
@Composable
internal fun MembershipPaymentDialog(
    currentStep: MembershipStep,
    cartTotal: BigDecimal,
    memberTotal: BigDecimal,
    hasMemberDiscount: Boolean,
    cartPointsEarned: Int,
    svgImageLoader: ImageLoader,
    onStepChange: (MembershipStep) -> Unit,
    onSkipDiscount: (PaymentMethod) -> Unit,
    onDismiss: () -> Unit,
    confirmPhone: Boolean,
    isRedemption: Boolean,
    channelsLoading: Boolean,
    codeSendNonce: Int,
    errorMessage: String?,
    channelSelectionFromCodeInput: Boolean,
    triedChannels: Set<String>,
    channelOptions: List<ChannelOption>,
    lastChannel: String?,
    currentLanguage: LanguageManager.Language,
    isBusy: Boolean,
    codeSendState: CodeSendState,
    currentChannel: String?,
    voiceCallLanguage: String?,
    maskedPhone: String?,
    balance: BigDecimal,
    effectiveTotal: BigDecimal?,
    selectedCouponName: String?,
    couponDiscountAmount: BigDecimal?,
    membershipPoints: Int,
    membershipHippoPoints: Int,
    gatePassPointsDeduction: PointsDeductionConfig?,
    hippoPointsDeduction: PointsDeductionConfig?,
    useGatePassPoints: Boolean,
    useHippoPoints: Boolean,
    previewLoading: Boolean,
    serverPointsDeducted: Int,
    serverPointsDeductedAmount: BigDecimal?,
    serverHippoPointsDeducted: Int,
    serverHippoPointsDeductedAmount: BigDecimal?,
    countdownKey: Int,
    isPaused: Boolean,
    redemptionPreview: RedemptionPreviewResponse?,
    redemptionLoading: Boolean,
    redemptionError: String?,
    defaultChannel: String,
    alipayAsset: String = "file:///android_asset/ic_alipay.svg",
    wechatAsset: String = "file:///android_asset/ic_wechat.svg",
    skipToMember: (String, String) -> Boolean = MembershipPaymentDialogFalseResult,
    onFetchChannelOptionsAndTransition: (String, String) -> Unit = MembershipPaymentDialogNoOp2,
    onEnterCode: (String, String) -> Unit = MembershipPaymentDialogNoOp2,
    onOpenChannelSelection: () -> Unit = MembershipPaymentDialogNoOp1,
    onPayWithBalance: () -> Unit = MembershipPaymentDialogNoOp5,
    onTopupAndCheckout: (PaymentMethod, Long) -> Unit = MembershipPaymentDialogPaymentMethodNoOp,
    onLogoutAndDismiss: () -> Unit = MembershipPaymentDialogNoOp7,
    onCouponClick: () -> Unit = MembershipPaymentDialogNoOp1,
    onSetPointsSelection: (Boolean, Boolean) -> Unit = MembershipPaymentDialogNoOp6,
    onConfirmRedemption: () -> Unit = MembershipPaymentDialogNoOp5,
    onRedemptionShortfallPay: (PaymentMethod, Long) -> Unit = MembershipPaymentDialogPaymentMethodNoOp,
    onSelectChannelAndSend: (String, String, String?) -> Unit,
    onVerifyCode: (String, String, String) -> Unit = MembershipPaymentDialogNoOp3,
) {
    // Any dismiss request from the dialog frame, such as an outside tap, goes straight to
    // onDismiss without passing through a step.
    AppDialog(onDismissRequest = onDismiss) {
        // The arguments are passed by position, so their order must match MembershipStepContent's
        // parameter list exactly; many neighbours share a type (Boolean, String?, BigDecimal?,
        // Int), so a swap would still compile. The returned value is then called with currentStep,
        // so the screen shown follows currentStep on every recomposition.
        MembershipStepContent(
            cartTotal, memberTotal, hasMemberDiscount, cartPointsEarned, alipayAsset, wechatAsset, svgImageLoader,
            onStepChange, onSkipDiscount, onDismiss,
            confirmPhone, skipToMember, onFetchChannelOptionsAndTransition, onEnterCode, isRedemption, channelsLoading,
            codeSendNonce, errorMessage, channelSelectionFromCodeInput, triedChannels, channelOptions, lastChannel,
            currentLanguage, isBusy, codeSendState, currentChannel, voiceCallLanguage, onOpenChannelSelection,
            maskedPhone, balance, effectiveTotal, onPayWithBalance, onTopupAndCheckout, onLogoutAndDismiss,
            selectedCouponName, couponDiscountAmount, onCouponClick,
            membershipPoints, membershipHippoPoints, gatePassPointsDeduction, hippoPointsDeduction,
            useGatePassPoints, useHippoPoints, onSetPointsSelection, previewLoading, serverPointsDeducted,
            serverPointsDeductedAmount, serverHippoPointsDeducted, serverHippoPointsDeductedAmount,
            countdownKey, isPaused,
            redemptionPreview, redemptionLoading, redemptionError, onConfirmRedemption, onRedemptionShortfallPay,
            defaultChannel, onSelectChannelAndSend, onVerifyCode,
        )(currentStep)
    }
}

/** An Alipay or WeChat Pay button with its mark. */
@Composable
private fun ExternalPayButton(asset: String, label: String, svgImageLoader: ImageLoader, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // The mark is loaded through the caller's svgImageLoader, because the default assets are
        // SVG files. It has no content description because the text label beside it already names
        // the button.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(asset).build(),
            imageLoader = svgImageLoader,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.size(8.dp))
        Text(label)
    }
}

/** Closes after [MEMBER_IDLE_SECONDS] unless [countdownKey] changes; holds while [isPaused]. */
@Composable
private fun idleSecondsLeft(countdownKey: Int, isPaused: Boolean, onTimeout: () -> Unit): Int {
    // It is remembered without a key, so the value survives recomposition; only the effect below
    // resets it.
    val left = remember { mutableIntStateOf(MEMBER_IDLE_SECONDS) }
    LaunchedEffect(countdownKey, isPaused) {
        // While paused, the previous countdown coroutine has already been cancelled by the key
        // change, and this one ends without touching the value, so the shown number freezes. On
        // resume the count starts again from the full MEMBER_IDLE_SECONDS, not from the frozen
        // value.
        if (isPaused) return@LaunchedEffect
        left.intValue = MEMBER_IDLE_SECONDS
        // The count goes down one per second, for example 60, 59 … 0. Any change to countdownKey
        // or isPaused cancels this loop part way and starts a fresh effect.
        while (left.intValue > 0) {
            delay(1000)
            left.intValue--
        }
        // This is reached only when the loop runs all the way to zero without being cancelled.
        onTimeout()
    }
    // Returns the current count so the caller can show it on its close button; reading intValue
    // here recomposes the caller every second.
    return left.intValue
}

@Composable
internal fun IntroContent(
    cartTotal: BigDecimal,
    memberTotal: BigDecimal,
    hasMemberDiscount: Boolean,
    cartPointsEarned: Int,
    alipayAsset: String,
    wechatAsset: String,
    svgImageLoader: ImageLoader,
    onContinue: () -> Unit,
    onSkipAndPay: (PaymentMethod) -> Unit,
    onDismiss: () -> Unit,
) {
    // The intro lists the totals, then one member-login button, three skip-and-pay buttons and a
    // cancel button.
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.membership_intro_header), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${stringResource(R.string.membership_cart_total)}: ${formatPrice(cartTotal)}")
        // The member total is shown only when hasMemberDiscount is true, and the points line only
        // when more than zero points would be earned.
        if (hasMemberDiscount) Text("${stringResource(R.string.membership_member_total)}: ${formatPrice(memberTotal)}", color = MaterialTheme.colorScheme.primary)
        if (cartPointsEarned > 0) Text("${stringResource(R.string.points_earn)}: +$cartPointsEarned")
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.membership_phone_login)) }
        // The same localized prefix starts all three skip buttons, so each one reads as the prefix
        // plus its method suffix.
        val skip = stringResource(R.string.membership_skip_prefix)
        OutlinedButton(onClick = { onSkipAndPay(PaymentMethod.OCTOPUS) }, modifier = Modifier.fillMaxWidth()) {
            Text("$skip ${stringResource(R.string.membership_skip_octopus_suffix)}")
        }
        // The brand names in brackets are added as literal text, not taken from string resources.
        ExternalPayButton(alipayAsset, "$skip ${stringResource(R.string.membership_skip_qr_suffix)} (Alipay)", svgImageLoader) { onSkipAndPay(PaymentMethod.ALIPAY) }
        ExternalPayButton(wechatAsset, "$skip ${stringResource(R.string.membership_skip_qr_suffix)} (WeChat Pay)", svgImageLoader) { onSkipAndPay(PaymentMethod.WECHAT) }
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.membership_cancel)) }
    }
}

@Composable
internal fun PhoneInputContent(
    onPhoneSubmit: (String, String) -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    checkInProgress: Boolean,
) {
    // The typed number lives only in this screen. It starts empty and is lost when the step leaves
    // composition, for example on Back.
    var phone by remember { mutableStateOf("") }
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // onSubmit always passes the fixed code "852" first, then the value the form hands back,
        // which is not necessarily the phone state above.
        PhoneInputForm(
            phoneNumber = phone,
            onPhoneChanged = { phone = it },
            onSubmit = { onPhoneSubmit("852", it) },
            loading = checkInProgress,
            prompt = stringResource(R.string.membership_phone_input_title)
        )
        // Back and Cancel are separate callbacks; for a redemption the caller can wire both to
        // closing.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack) { Text(stringResource(R.string.membership_back)) }
            OutlinedButton(onClick = onDismiss) { Text(stringResource(R.string.membership_cancel)) }
        }
    }
}

@Composable
internal fun CodeInputContent(
    phone: String,
    isLoading: Boolean,
    errorMessage: String?,
    codeSendState: CodeSendState,
    onCodeComplete: (String) -> Unit,
    onBack: () -> Unit,
    currentChannel: String?,
    voiceCallLanguage: String?,
    onOpenChannelSelection: () -> Unit,
) {
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.membership_code_input_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // An explicit errorMessage takes precedence; otherwise a Failed send state supplies its
        // message; any other state shows no error. isSending is true only in the Sending state.
        VerificationForm(
            phoneNumber = phone,
            onVerify = onCodeComplete,
            onBack = onBack,
            errorMessage = errorMessage ?: (codeSendState as? CodeSendState.Failed)?.message,
            isSending = codeSendState is CodeSendState.Sending,
            isVerifying = isLoading,
            currentChannel = currentChannel ?: "whatsapp",
            onOpenChannelSelection = onOpenChannelSelection,
            voiceCallLanguage = voiceCallLanguage.orEmpty()
        )
    }
}

@Composable
internal fun MemberContent(
    maskedPhone: String?,
    balance: BigDecimal,
    originalTotal: BigDecimal,
    effectiveTotal: BigDecimal,
    isLoading: Boolean,
    alipayAsset: String,
    wechatAsset: String,
    svgImageLoader: ImageLoader,
    onPayWithBalance: () -> Unit,
    onPayExternally: (PaymentMethod, Long) -> Unit,
    onBack: () -> Unit,
    onLogoutAndDismiss: () -> Unit,
    selectedCouponName: String?,
    couponDiscountAmount: BigDecimal?,
    onCouponClick: () -> Unit,
    gatePassPoints: Int,
    hippoPoints: Int,
    gatePassPointsDeduction: PointsDeductionConfig?,
    hippoPointsDeduction: PointsDeductionConfig?,
    useGatePassPoints: Boolean,
    useHippoPoints: Boolean,
    onSetPointsSelection: (Boolean, Boolean) -> Unit,
    previewLoading: Boolean,
    serverPointsDeducted: Int,
    serverPointsDeductedAmount: BigDecimal?,
    serverHippoPointsDeducted: Int,
    serverHippoPointsDeductedAmount: BigDecimal?,
    countdownKey: Int,
    isIdlePaused: Boolean,
) {
    // interactionTick is added to countdownKey below, so bumping it restarts the idle countdown.
    // It is also handed to the points listeners and keys the modal's own countdown.
    val interactionTick = remember { mutableIntStateOf(0) }
    val showPointsModal = remember { mutableStateOf(false) }
    // With countdownKey 3, a tick moving from 0 to 1 changes the key from 3 to 4 and restarts the
    // 60-second count. The countdown is paused while the points modal is open; closing the modal
    // changes the pause flag, which restarts the count from 60. On timeout the member is logged
    // out and the dialog closes.
    val secondsLeft = idleSecondsLeft(countdownKey + interactionTick.intValue, isIdlePaused || showPointsModal.value, onLogoutAndDismiss)
    // A negative or zero value means the balance covers the total, so the pay-with-balance button
    // is shown instead of the top-up choices.
    val shortfall = effectiveTotal - balance
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${stringResource(R.string.membership_member_header)} ${maskedPhone.orEmpty()}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${stringResource(R.string.membership_balance)}: ${formatPrice(balance)}")
        Text("${stringResource(R.string.points_gatepass)}: $gatePassPoints  ${stringResource(R.string.points_hippo)}: $hippoPoints")
        Text("${stringResource(R.string.membership_member_total)}: ${formatPrice(originalTotal)}")
        // The whole row is clickable, not just its text. A chosen coupon with no discount amount
        // shows its discount as zero.
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onCouponClick), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.coupon_discount), modifier = Modifier.weight(1f))
            Text(
                if (selectedCouponName != null) "$selectedCouponName -${formatPrice(couponDiscountAmount ?: BigDecimal.ZERO)}"
                else stringResource(R.string.coupon_select)
            )
        }
        // The null-safe check treats a missing config as disabled, so the row appears only if at
        // least one kind of points deduction is enabled.
        if (gatePassPointsDeduction?.enabled == true || hippoPointsDeduction?.enabled == true) {
            Row(modifier = Modifier.fillMaxWidth().clickable { showPointsModal.value = true }, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.points_deduction_title), modifier = Modifier.weight(1f))
                // These figures come from the server's preview, not from the checkboxes. For
                // example, 100 gate-pass points worth 1.00 and 50 hippo points worth 0.50 show as
                // "150 -" followed by 1.50 formatted by formatPrice.
                val used = serverPointsDeducted + serverHippoPointsDeducted
                val amount = (serverPointsDeductedAmount ?: BigDecimal.ZERO) + (serverHippoPointsDeductedAmount ?: BigDecimal.ZERO)
                Text(if (used > 0) "$used -${formatPrice(amount)}" else stringResource(R.string.points_no_use))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The amount to pay is effectiveTotal, after coupon and points; originalTotal is only
            // shown above. The spinner marks a preview request still running.
            Text("${stringResource(R.string.membership_pay_amount)}: ${formatPrice(effectiveTotal)}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (previewLoading) CircularProgressIndicator(modifier = Modifier.padding(start = 8.dp).size(16.dp), strokeWidth = 2.dp)
        }
        if (shortfall > BigDecimal.ZERO) {
            // Too little balance: top up the shortfall (in dimes) by QR or Octopus, then the doors open.
            Text(stringResource(R.string.membership_top_up_needed), color = MaterialTheme.colorScheme.error)
            // The value is converted to dimes and rounded up so the top-up never falls short. For
            // example, a total of 12.34 against a balance of 10.00 gives a shortfall of 2.34,
            // which becomes 23.4 and then 24.
            val dimes = shortfall.movePointRight(1).setScale(0, RoundingMode.UP).toLong()
            OutlinedButton(onClick = { onPayExternally(PaymentMethod.OCTOPUS, dimes) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.membership_topup_octopus))
            }
            ExternalPayButton(alipayAsset, stringResource(R.string.membership_topup_alipay), svgImageLoader) { onPayExternally(PaymentMethod.ALIPAY, dimes) }
            ExternalPayButton(wechatAsset, stringResource(R.string.membership_topup_wechat), svgImageLoader) { onPayExternally(PaymentMethod.WECHAT, dimes) }
        } else {
            // The button is disabled while a payment or a points preview is running, so a stale
            // total cannot be paid.
            Button(onClick = onPayWithBalance, enabled = !isLoading && !previewLoading, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.membership_pay_with_balance))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack) { Text(stringResource(R.string.membership_back)) }
            // The close button takes the same action as the idle timeout and shows the seconds
            // left.
            OutlinedButton(onClick = onLogoutAndDismiss) { Text(stringResource(R.string.close_countdown, secondsLeft)) }
        }
    }
    if (showPointsModal.value) {
        // It is remembered inside the if block, so it is dropped when the modal closes and starts
        // again at 30 the next time it opens.
        val modalCountdown = remember { mutableIntStateOf(30) }
        // Keyed on interactionTick, so each tick change restarts the 30-second count. The count
        // survives other recompositions.
        LaunchedEffect(interactionTick.intValue) {
            modalCountdown.intValue = 30
            while (modalCountdown.intValue > 0) {
                delay(1000)
                modalCountdown.intValue--
            }
            // When the 30 seconds run out, the same close action used by the dismiss request and
            // the button below is built and invoked.
            MemberContentClosePointsModal(showPointsModal)()
        }
        // One close action serves three paths: outside dismiss, the timer, and the button.
        AppDialog(onDismissRequest = MemberContentClosePointsModal(showPointsModal)) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(stringResource(R.string.points_will_use), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Each checkbox is shown only if its deduction is enabled. Its listener gets
                // onSetPointsSelection, a fixed false, the other kind's current flag and the tick,
                // so a change can report both selections together.
                if (gatePassPointsDeduction?.enabled == true) PointsRow(
                    "${stringResource(R.string.points_my_gatepass)}: $gatePassPoints", useGatePassPoints,
                    GpSelectionListener(onSetPointsSelection, false, useHippoPoints, interactionTick)
                )
                if (hippoPointsDeduction?.enabled == true) PointsRow(
                    "${stringResource(R.string.points_my_hippo)}: $hippoPoints", useHippoPoints,
                    HpSelectionListener(onSetPointsSelection, false, useGatePassPoints, interactionTick)
                )
                // The button's content comes from memberContentModalCountdownText, which is given
                // the modal's countdown state.
                Button(onClick = MemberContentClosePointsModal(showPointsModal), content = memberContentModalCountdownText(modalCountdown))
            }
        }
    }
}

@Composable
private fun PointsRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the checkbox reacts to taps; the label beside it is plain text.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label)
    }
}

@Composable
internal fun RedemptionConfirmContent(
    maskedPhone: String?,
    preview: RedemptionPreviewResponse?,
    isLoading: Boolean,
    errorMessage: String?,
    alipayAsset: String,
    wechatAsset: String,
    svgImageLoader: ImageLoader,
    onConfirm: () -> Unit,
    onPayForShortfall: (PaymentMethod, Long) -> Unit,
    onCancel: () -> Unit,
    countdownKey: Int,
    isIdlePaused: Boolean,
) {
    // Timing out runs onCancel, the same action as the close button below. There is no interaction
    // tick here, so only the caller's countdownKey restarts the count.
    val secondsLeft = idleSecondsLeft(countdownKey, isIdlePaused, onCancel)
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${stringResource(R.string.redemption_confirm_title)} ${maskedPhone.orEmpty()}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The checks are made in order: loading wins over an error, and an error wins over a
        // preview. If none applies, only the title and the close button show.
        when {
            isLoading -> CircularProgressIndicator()
            errorMessage != null -> Text(errorMessage, color = MaterialTheme.colorScheme.error)
            preview != null -> {
                Text("${stringResource(R.string.redemption_points_required)}: ${preview.totalPointsCost}")
                Text("${stringResource(R.string.redemption_my_points)}: ${preview.points} + ${stringResource(R.string.redemption_hippo_points)} ${preview.hippoPoints}")
                // canRedeem is checked before shortfallAllowed, so the shortfall payment is
                // offered only when a direct redemption is not possible. If neither flag is set,
                // only the insufficient-points message shows.
                if (preview.canRedeem) {
                    Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.redemption_confirm_button)) }
                } else if (preview.shortfallAllowed) {
                    Text("${stringResource(R.string.redemption_missing_points)}: ${preview.missingPoints}")
                    Text("${stringResource(R.string.redemption_shortfall_amount)}: ${formatPrice(preview.shortfallAmount.toBigDecimal())}")
                    Text(stringResource(R.string.redemption_pay_shortfall_hint))
                    // The shortfall is converted to a BigDecimal, then to dimes rounded up, as in
                    // MemberContent. For example, 3.25 becomes 32.5 and then 33.
                    val dimes = preview.shortfallAmount.toBigDecimal().movePointRight(1).setScale(0, RoundingMode.UP).toLong()
                    OutlinedButton(onClick = { onPayForShortfall(PaymentMethod.OCTOPUS, dimes) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.membership_topup_octopus))
                    }
                    ExternalPayButton(alipayAsset, stringResource(R.string.membership_topup_alipay), svgImageLoader) { onPayForShortfall(PaymentMethod.ALIPAY, dimes) }
                    ExternalPayButton(wechatAsset, stringResource(R.string.membership_topup_wechat), svgImageLoader) { onPayForShortfall(PaymentMethod.WECHAT, dimes) }
                } else {
                    Text(stringResource(R.string.points_insufficient_toast), color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // This close button stays visible in every state, including loading and error.
        OutlinedButton(onClick = onCancel) { Text(stringResource(R.string.close_countdown, secondsLeft)) }
    }
}

@Composable
internal fun ErrorAlertConfirmButton(errorAlertState: MutableState<Boolean>) {
    // OK clears the alert flag through errorAlertDismissAction.
    TextButton(onClick = errorAlertDismissAction(errorAlertState)) { Text(stringResource(R.string.ok)) }
}

@Composable
internal fun ErrorAlertTitle() {
    Text(stringResource(R.string.error))
}

@Composable
internal fun ErrorAlertText(message: String) {
    Text(message)
}

/**
 * The phone is in: a number [skipToMember] takes goes no further; a group that confirms the phone
 * asks for the channel first, else the code goes out at once.
 */
internal fun phoneSubmitAction(
    confirmPhone: Boolean,
    skipToMember: (String, String) -> Boolean,
    onFetchChannelOptionsAndTransition: (String, String) -> Unit,
    onEnterCode: (String, String) -> Unit,
): (String, String) -> Unit = { ac, phone ->
    if (!skipToMember(ac, phone)) {
        // The channel-options path runs only when confirmPhone is true; a true result from
        // skipToMember stops both paths.
        if (confirmPhone) onFetchChannelOptionsAndTransition(ac, phone) else onEnterCode(ac, phone)
    }
}

/** Back from the phone: a redemption has no intro, so it closes; a purchase returns to the intro. */
internal fun phoneBackAction(
    isRedemption: Boolean,
    onDismiss: () -> Unit,
    onStepChange: (MembershipStep) -> Unit,
): () -> Unit = { if (isRedemption) onDismiss() else onStepChange(MembershipStep.Intro) }

/** After each send attempt, an error shows in the alert. */
internal suspend fun channelErrorEffect(errorMessage: String?, errorAlertState: MutableState<Boolean>) {
    // The flag is set straight from the message, so a null message also hides an alert that is
    // already open.
    errorAlertState.value = errorMessage != null
}

/**
 * The returned action only clears the flag; the error message itself stays as it is.
 */
internal fun errorAlertDismissAction(errorAlertState: MutableState<Boolean>): () -> Unit = { errorAlertState.value = false }

/** A send attempt has ended: the confirm button is free again. */
internal suspend fun resetSendingFlag(sendingState: MutableState<Boolean>) {
    // This only clears the flag; the outcome of the send attempt is left to the caller.
    sendingState.value = false
}

/**
 * The channel picked is stored as it is, with no check against the offered channel options.
 */
internal fun channelSelectedAction(channelState: MutableState<String>): (String) -> Unit = { channelState.value = it }
