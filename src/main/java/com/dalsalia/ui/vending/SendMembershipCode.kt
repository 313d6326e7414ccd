/*
 * Sends a membership verification code and handles the three possible results. A staff user is
 * signed in at once, a successful send moves the flow to code entry, and an error sets a message.
 * All screen state lives in caller-owned MutableState holders, and codeSendState is set to Sending
 * before the network call and replaced in each branch. For staff, sign-in, balance, points and
 * coupon loading go through callbacks passed to autoSignInAndFetchBalance. On the redeem tab, a
 * redemption preview is also launched.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.SendCodeResult
import com.dalsalia.ui.vending.membership.CodeSendState
import com.dalsalia.ui.vending.membership.MembershipStep
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suspends until the send call returns and, for staff, until autoSignInAndFetchBalance returns.
 * The two message parameters stand in for two exact error texts from the service.
 */
private suspend fun sendMembershipCode(
    octopusPaymentService: OctopusPaymentService,
    storeHID: String,
    ac: String,
    phone: String,
    langCode: String,
    loadCouponsOnSignIn: suspend (String?) -> Unit,
    codeSendFailedMsg: String,
    signInFailedMsg: String,
    codeSendState: MutableState<CodeSendState>,
    membershipChannel: MutableState<String>,
    membershipStep: MutableState<MembershipStep>,
    membershipVoiceCallLanguage: MutableState<String?>,
    vendingToken: MutableState<String?>,
    membershipMaskedPhone: MutableState<String>,
    membershipBalance: MutableState<BigDecimal?>,
    isRedeemTab: Boolean,
    scope: CoroutineScope,
    redeemCart: MutableState<Map<Int, Int>>,
    redemptionSeq: MutableIntState,
    redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    redemptionError: MutableState<String?>,
    redemptionLoading: MutableState<Boolean>,
    apiService: ApiService,
    groupId: Int,
    context: Context,
    membershipError: MutableState<String?>,
    membershipPoints: MutableState<Int?>,
    membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
    useGatePassPoints: MutableState<Boolean>,
    membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
    useHippoPoints: MutableState<Boolean>,
    membershipHippoPoints: MutableState<Int?>,
) {
    // Saved so the staff branch can restore the earlier state, since no code is sent there and no
    // send result should show.
    val previousSendState = codeSendState.value
    codeSendState.value = CodeSendState.Sending
    // Sends the channel currently held in membershipChannel, which a Success reply can replace.
    when (val sr = octopusPaymentService.sendVerificationCode(storeHID, ac, phone, membershipChannel.value, langCode)) {
        is SendCodeResult.StaffUser -> {
            // Staff users skip the code and sign in directly
            autoSignInAndFetchBalance(
                octopusPaymentService, storeHID, ac, phone,
                setToken = { vendingToken.value = it },
                setMaskedPhone = { membershipMaskedPhone.value = it },
                setBalance = { membershipBalance.value = it.toBigDecimalOrNull() },
                onSignInComplete = {
                    if (isRedeemTab) {
                        // Empties the redeem cart before the step switches, so the preview
                        // launched next starts with no items.
                        redeemCart.value = emptyMap()
                        membershipStep.value = MembershipStep.Redeem
                        // Launched in the given scope rather than awaited, so the sign-in callback
                        // returns at once. The preview reads vendingToken at the moment the
                        // coroutine runs.
                        scope.launch { runRedemptionPreview(storeHID, vendingToken.value, redeemCart, redemptionSeq, redemptionPreview, redemptionError, redemptionLoading, apiService, groupId, context) }
                    } else {
                        membershipStep.value = MembershipStep.SignedIn
                    }
                },
                setError = { membershipError.value = it },
                loadCoupons = loadCouponsOnSignIn,
                updatePointsWithGatePass = { p ->
                    membershipPoints.value = p
                    useGatePassPoints.value = membershipGatePassDeduction.value?.enabled == true
                    useHippoPoints.value = membershipHippoDeduction.value?.enabled == true
                },
                setHippoPoints = { membershipHippoPoints.value = it },
                onGatePassConfig = { membershipGatePassDeduction.value = it },
                onHippoConfig = { membershipHippoDeduction.value = it },
            )
            codeSendState.value = previousSendState
        }
        is SendCodeResult.Success -> {
            // The service picks the channel and the voice-call language;
            // the UI takes them as returned.
            membershipStep.value = MembershipStep.CodeInput(ac, phone, sr.canRetryAt)
            // Stored so that the next send call, which reads membershipChannel, uses the channel
            // from this reply.
            membershipChannel.value = sr.channel
            membershipVoiceCallLanguage.value = sr.voiceCallLanguage
            codeSendState.value = CodeSendState.Success(sr.canRetryAt)
        }
        is SendCodeResult.Error -> {
            // Only these two exact service texts are swapped for the localized parameters. Any
            // other message is shown unchanged.
            membershipError.value = when (sr.message) {
                "Failed to send code" -> codeSendFailedMsg
                "Sign in failed" -> signInFailedMsg
                else -> sr.message
            }
            // The failed state keeps the raw service message, not the localized text shown in
            // membershipError.
            codeSendState.value = CodeSendState.Failed(sr.message)
        }
    }
}
