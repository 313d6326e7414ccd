/*
 * Picks and draws the membership checkout screen for one step, using values and callbacks fixed
 * when the instance is built. `invoke` branches on the step and hands each step's content
 * composable the slice of constructor fields it needs, wrapping step callbacks in action objects
 * that are mostly remembered. The channel-selection branch keeps its own Compose state: an
 * error-alert flag, the chosen channel and a sending flag; the first and last are handed to
 * effects that rerun whenever `codeSendNonce` changes. Every field is a `val`, so showing changed
 * values means building a new instance and recomposing with it.
 */
package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import coil.ImageLoader
import com.dalsalia.network.ChannelOption
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.ui.components.AppAlertDialog
import com.dalsalia.ui.vending.PaymentMethod
import com.dalsalia.utils.LanguageManager
import java.math.BigDecimal

/**
 * Renders the composable for `currentStep`. All values and callbacks the
 * steps need are captured at construction time.
 */
internal class MembershipStepContent(
    private val cartTotal: BigDecimal,
    private val memberTotal: BigDecimal,
    private val hasMemberDiscount: Boolean,
    private val cartPointsEarned: Int,
    private val alipayAsset: String,
    private val wechatAsset: String,
    private val svgImageLoader: ImageLoader,
    private val onStepChange: (MembershipStep) -> Unit,
    private val onSkipDiscount: (PaymentMethod) -> Unit,
    private val onDismiss: () -> Unit,

    private val confirmPhone: Boolean,
    private val skipToMember: (String, String) -> Boolean,
    private val onFetchChannelOptionsAndTransition: (String, String) -> Unit,
    private val onEnterCode: (String, String) -> Unit,
    private val isRedemption: Boolean,
    private val channelsLoading: Boolean,

    private val codeSendNonce: Int,
    private val errorMessage: String?,
    private val channelSelectionFromCodeInput: Boolean,
    private val triedChannels: Set<String>,
    private val channelOptions: List<ChannelOption>,
    private val lastChannel: String?,
    private val currentLanguage: LanguageManager.Language,
    private val isBusy: Boolean,
    private val codeSendState: CodeSendState,
    private val currentChannel: String?,
    private val voiceCallLanguage: String?,
    private val onOpenChannelSelection: () -> Unit,

    private val maskedPhone: String?,
    private val balance: BigDecimal,
    private val effectiveTotal: BigDecimal?,
    private val onPayWithBalance: () -> Unit,
    private val onTopupAndCheckout: (PaymentMethod, Long) -> Unit,
    private val onLogoutAndDismiss: () -> Unit,
    private val selectedCouponName: String?,
    private val couponDiscountAmount: BigDecimal?,
    private val onCouponClick: () -> Unit,

    private val membershipPoints: Int,
    private val membershipHippoPoints: Int,
    private val gatePassPointsDeduction: PointsDeductionConfig?,
    private val hippoPointsDeduction: PointsDeductionConfig?,
    private val useGatePassPoints: Boolean,
    private val useHippoPoints: Boolean,
    private val onSetPointsSelection: (Boolean, Boolean) -> Unit,
    private val previewLoading: Boolean,
    private val serverPointsDeducted: Int,
    private val serverPointsDeductedAmount: BigDecimal?,
    private val serverHippoPointsDeducted: Int,
    private val serverHippoPointsDeductedAmount: BigDecimal?,

    // Idle countdown state passed to the Member and RedemptionConfirm steps.
    private val countdownKey: Int,
    private val isPaused: Boolean,

    private val redemptionPreview: RedemptionPreviewResponse?,
    private val redemptionLoading: Boolean,
    private val redemptionError: String?,
    private val onConfirmRedemption: () -> Unit,
    private val onRedemptionShortfallPay: (PaymentMethod, Long) -> Unit,

    private val defaultChannel: String,
    private val onSelectChannelAndSend: (String, String, String?) -> Unit,
    private val onVerifyCode: (String, String, String) -> Unit,
) {
    // The `operator fun invoke` lets a caller use an instance like a composable function, passing
    // only the step to draw.
    @Composable
    operator fun invoke(currentStep: MembershipStep) {
        // Steps without a branch here reach the trailing `else` and draw nothing.
        when (currentStep) {
            MembershipStep.Intro -> {
                // Remembered with `onStepChange` as its key, so the same action object is reused
                // until the caller passes a different callback.
                val onContinue = remember(onStepChange) { ShowPhoneInputAction(onStepChange) }
                IntroContent(
                    cartTotal = cartTotal,
                    memberTotal = memberTotal,
                    hasMemberDiscount = hasMemberDiscount,
                    cartPointsEarned = cartPointsEarned,
                    alipayAsset = alipayAsset,
                    wechatAsset = wechatAsset,
                    svgImageLoader = svgImageLoader,
                    onContinue = onContinue,
                    onSkipAndPay = onSkipDiscount,
                    onDismiss = onDismiss,
                )
            }
            MembershipStep.PhoneInput -> {
                // Keyed on all four inputs, so the submit action is rebuilt as soon as any of them
                // is replaced, and an old callback is never kept.
                val onPhoneSubmit = remember(confirmPhone, skipToMember, onFetchChannelOptionsAndTransition, onEnterCode) {
                    phoneSubmitAction(confirmPhone, skipToMember, onFetchChannelOptionsAndTransition, onEnterCode)
                }
                // Back behaves differently depending on whether this is a redemption flow.
                val onPhoneBack = remember(isRedemption, onDismiss, onStepChange) {
                    phoneBackAction(isRedemption, onDismiss, onStepChange)
                }
                PhoneInputContent(
                    onPhoneSubmit = onPhoneSubmit,
                    onBack = onPhoneBack,
                    onDismiss = onDismiss,
                    checkInProgress = channelsLoading,
                )
            }
            is MembershipStep.ChannelSelection -> {
                // Remembered without keys, so the flag lasts across recompositions while this
                // branch stays on screen and is lost when the step leaves ChannelSelection.
                val errorAlertState = remember { mutableStateOf(false) }
                // `LaunchedEffect` runs on first composition and again each time `codeSendNonce`
                // changes. It receives the current error message and the alert flag.
                LaunchedEffect(codeSendNonce) {
                    channelErrorEffect(errorMessage, errorAlertState)
                }
                // Both conditions must hold. If `errorMessage` turns null while the flag is still
                // true, the dialog goes away without the flag being cleared.
                if (isErrorAlertVisible(errorAlertState) && errorMessage != null) {
                    val onAlertDismiss = remember(errorAlertState) { errorAlertDismissAction(errorAlertState) }
                    AppAlertDialog(
                        onDismissRequest = onAlertDismiss,
                        confirmButton = { ErrorAlertConfirmButton(errorAlertState) },
                        title = { ErrorAlertTitle() },
                        text = { ErrorAlertText(errorMessage) },
                    )
                }
                // These are the channels shown as disabled. Only a reopen from code input disables
                // the tried ones; a fresh selection leaves every channel enabled.
                val set: Set<String> = when {
                    channelSelectionFromCodeInput -> triedChannels
                    else -> emptySet()
                }
                // When reopened from code input, preselect the first channel not
                // yet tried; otherwise start with the default channel.
                val channelState = remember(currentStep) {
                    // The key is `currentStep`, so the preselection is worked out once per step
                    // value. Later changes to `channelOptions` or `triedChannels` on the same step
                    // do not move it.
                    val initialChannel = when {
                        channelSelectionFromCodeInput -> {
                            // Example: options [sms, voice] with tried {sms} preselect "voice". If
                            // every option was tried, `firstOrNull` gives null and `orEmpty`
                            // leaves the selection as "".
                            channelOptions.firstOrNull { it.channel !in set }?.channel.orEmpty()
                        }
                        else -> defaultChannel
                    }
                    // Wrapped in `mutableStateOf` so that `channelSelectedAction` can write a new
                    // choice and the content redraws with it.
                    mutableStateOf(initialChannel)
                }
                // Confirm is turned off only when reopening from code input and no option is left
                // untried. An empty `channelOptions` list then also gives false, while a fresh
                // selection always allows confirm.
                val hasUnusedChannel = when {
                    channelSelectionFromCodeInput -> channelOptions.any { it.channel !in set }
                    else -> true
                }
                // The flag lives for the same span as `errorAlertState` and is handed to
                // `ChannelSendAction` together with the channel state.
                val sendingState = remember { mutableStateOf(false) }
                // The effect reruns on each new `codeSendNonce`, so any change to the nonce passes
                // the flag to `resetSendingFlag` again.
                LaunchedEffect(codeSendNonce) { resetSendingFlag(sendingState) }
                // A null `lastChannel` becomes "", and the last-used hint is hidden when the
                // screen was reopened from code input.
                ChannelSelectionContent(
                    phone = currentStep.phone,
                    channels = channelOptions,
                    selectedChannel = currentChannelValue(channelState),
                    lastChannel = lastChannel ?: "",
                    onChannelSelected = remember(channelState) { channelSelectedAction(channelState) },
                    onConfirm = ChannelSendAction(onSelectChannelAndSend, currentStep, sendingState, channelState),
                    onBack = ChannelBackAction(channelSelectionFromCodeInput, onStepChange, currentStep),
                    currentLanguage = currentLanguage,
                    showLastUsed = !channelSelectionFromCodeInput,
                    disabledChannels = set,
                    confirmEnabled = hasUnusedChannel,
                    isSending = isSendingCode(sendingState),
                )
            }
            is MembershipStep.CodeInput -> {
                val phone = currentStep.phone
                // The lambda builds a `CodeVerifyAction` on each call from the current step, so
                // the phone carried by this `CodeInput` step is the one used when the code is
                // checked.
                val onVerify: (String) -> Unit = { code -> CodeVerifyAction(onVerifyCode, currentStep)(code) }
                // Keyed on `isRedemption` as well as the callback, so the back handler is rebuilt
                // when the flow switches between redemption and checkout.
                val onCodeBack = remember(onStepChange, isRedemption) {
                    CodeBackAction(onStepChange, isRedemption)
                }
                CodeInputContent(
                    phone = phone,
                    isLoading = isBusy,
                    errorMessage = errorMessage,
                    codeSendState = codeSendState,
                    onCodeComplete = onVerify,
                    onBack = onCodeBack,
                    currentChannel = currentChannel,
                    voiceCallLanguage = voiceCallLanguage,
                    onOpenChannelSelection = onOpenChannelSelection,
                )
            }
            MembershipStep.Member -> {
                // A null `effectiveTotal` falls back to `memberTotal`. For example, with
                // memberTotal 12.00 and no effective total, both the original and effective
                // amounts shown are 12.00.
                val effectiveAmount = effectiveTotal ?: memberTotal
                // Built only from `onStepChange` and remembered, so the back handler stays the
                // same object while that callback does.
                val onMemberBack = remember(onStepChange) { ToIntroAction(onStepChange) }
                MemberContent(
                    maskedPhone = maskedPhone,
                    balance = balance,
                    originalTotal = memberTotal,
                    effectiveTotal = effectiveAmount,
                    isLoading = isBusy,
                    alipayAsset = alipayAsset,
                    wechatAsset = wechatAsset,
                    svgImageLoader = svgImageLoader,
                    onPayWithBalance = onPayWithBalance,
                    onPayExternally = onTopupAndCheckout,
                    onBack = onMemberBack,
                    onLogoutAndDismiss = onLogoutAndDismiss,
                    selectedCouponName = selectedCouponName,
                    couponDiscountAmount = couponDiscountAmount,
                    onCouponClick = onCouponClick,
                    gatePassPoints = membershipPoints,
                    hippoPoints = membershipHippoPoints,
                    gatePassPointsDeduction = gatePassPointsDeduction,
                    hippoPointsDeduction = hippoPointsDeduction,
                    useGatePassPoints = useGatePassPoints,
                    useHippoPoints = useHippoPoints,
                    onSetPointsSelection = onSetPointsSelection,
                    previewLoading = previewLoading,
                    serverPointsDeducted = serverPointsDeducted,
                    serverPointsDeductedAmount = serverPointsDeductedAmount,
                    serverHippoPointsDeducted = serverHippoPointsDeducted,
                    serverHippoPointsDeductedAmount = serverHippoPointsDeductedAmount,
                    countdownKey = countdownKey,
                    isIdlePaused = isPaused,
                )
            }
            MembershipStep.RedemptionConfirm -> {
                // A redemption-specific error wins over the general `errorMessage`, and cancelling
                // here uses the same `onDismiss` as the other steps.
                RedemptionConfirmContent(
                    maskedPhone = maskedPhone,
                    preview = redemptionPreview,
                    isLoading = redemptionLoading,
                    errorMessage = redemptionError ?: errorMessage,
                    alipayAsset = alipayAsset,
                    wechatAsset = wechatAsset,
                    svgImageLoader = svgImageLoader,
                    onConfirm = onConfirmRedemption,
                    onPayForShortfall = onRedemptionShortfallPay,
                    onCancel = onDismiss,
                    countdownKey = countdownKey,
                    isIdlePaused = isPaused,
                )
            }
            else -> Unit
        }
    }

    // --- Read/write helpers for the remembered step state ---

    private fun isErrorAlertVisible(state: MutableState<Boolean>): Boolean = state.value
    // Writing `value` on a Compose `MutableState` schedules recomposition of every reader, which
    // is how alert visibility changes reach the `if` in the ChannelSelection branch.
    fun setErrorAlertVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    // Reading `value` while `invoke` composes subscribes this branch to later channel changes. The
    // result is "" when no untried channel was found.
    fun currentChannelValue(state: MutableState<String>): String = state.value
    // Read during composition, so changing the flag through `setSendingCode` or the send action
    // redraws the button's sending state.
    private fun isSendingCode(state: MutableState<Boolean>): Boolean = state.value
    // A public setter for the remembered sending flag. It takes the state object as a parameter
    // because the flag belongs to the ChannelSelection branch, not to this class.
    fun setSendingCode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    // Writes the channel choice into the state remembered for the current step. The value is not
    // checked against `channelOptions`.
    fun setCurrentChannel(state: MutableState<String>, value: String) { state.value = value }
}
