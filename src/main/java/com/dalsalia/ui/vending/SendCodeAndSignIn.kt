/*
 * Sends a membership verification code for a phone number and moves the membership screen's state
 * to the next step based on the send result. A normal success moves to code entry. A staff result
 * skips the code and signs in at once through autoSignInAndFetchBalance, whose callbacks write the
 * token, masked phone, balance, points and deduction configs into the caller's states. An error
 * maps known messages to localized text. codeSendState moves from Sending to Success or Failed,
 * and codeSendNonce is incremented once per call.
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
 * Results are written only into the passed Compose states. scope is used only to start the
 * redemption preview for staff users on the redeem tab.
 */
internal suspend fun sendCodeAndSignIn(
    octopusPaymentService: OctopusPaymentService, storeHID: String, ac: String, phone: String,
    channel: String, langCode: String,
    loadCouponsOnSignIn: suspend (String) -> Unit,
    codeSendFailedMsg: String, signInFailedMsg: String,
    codeSendState: MutableState<CodeSendState>,
    membershipError: MutableState<String?>, membershipStep: MutableState<MembershipStep>,
    membershipChannel: MutableState<String>, membershipVoiceCallLanguage: MutableState<String?>,
    vendingToken: MutableState<String?>, membershipMaskedPhone: MutableState<String?>,
    membershipBalance: MutableState<BigDecimal?>,
    isRedeemTab: Boolean, scope: CoroutineScope,
    redeemCart: MutableState<Map<Int, Int>>, redemptionSeq: MutableIntState,
    redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    redemptionError: MutableState<String?>,
    redemptionLoading: MutableState<Boolean>, apiService: ApiService, groupId: Int,
    context: Context,
    membershipPoints: MutableState<Int?>,
    membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
    useGatePassPoints: MutableState<Boolean>,
    membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
    useHippoPoints: MutableState<Boolean>,
    membershipHippoPoints: MutableState<Int?>,
    codeSendNonce: MutableState<Int>
) {
    // Set before the network call so the UI can show that a send is in progress. If the call
    // throws, the state stays Sending while the exception propagates.
    codeSendState.value = CodeSendState.Sending
    try {
        when (val result = octopusPaymentService.sendVerificationCode(storeHID, ac, phone, channel, langCode)) {
            is SendCodeResult.Success -> {
                membershipError.value = null
                // CodeInput carries ac, phone and the result's canRetryAt, so the code-entry step
                // knows which account to verify and when a resend is allowed.
                membershipStep.value = MembershipStep.CodeInput(ac, phone, result.canRetryAt)
                // The channel reported by the result is stored, not the channel argument that was
                // requested.
                membershipChannel.value = result.channel
                membershipVoiceCallLanguage.value = result.voiceCallLanguage
                codeSendState.value = CodeSendState.Success(result.canRetryAt)
            }
            is SendCodeResult.StaffUser -> {
                // Staff skip the verification code and are signed in directly.
                membershipError.value = null
                // The balance arrives as a string. toBigDecimalOrNull stores null instead of
                // throwing if it cannot be parsed. In updatePointsWithGatePass, each points toggle
                // is switched off if its deduction config is still null when points arrive.
                autoSignInAndFetchBalance(
                    octopusPaymentService, storeHID, ac, phone,
                    { vendingToken.value = it },
                    { membershipMaskedPhone.value = it },
                    { membershipBalance.value = it.toBigDecimalOrNull() },
                    onSignInComplete = {
                        membershipStep.value = MembershipStep.Member
                        if (isRedeemTab) {
                            // The preview is loaded in its own coroutine so the sign-in callback
                            // does not wait on it. It prices the redeem cart's items.
                            scope.launch {
                                // vendingToken.value is read when the coroutine runs, not when it
                                // is launched.
                                runRedemptionPreview(
                                    storeHID, vendingToken.value, redeemCart,
                                    redemptionSeq, redemptionPreview, redemptionError, redemptionLoading,
                                    apiService, groupId, context
                                )
                            }
                        }
                    },
                    setError = { membershipError.value = it }, loadCoupons = loadCouponsOnSignIn,
                    updatePointsWithGatePass = { points ->
                        membershipPoints.value = points
                        if (membershipGatePassDeduction.value == null) useGatePassPoints.value = false
                        if (membershipHippoDeduction.value == null) useHippoPoints.value = false
                    },
                    setHippoPoints = { membershipHippoPoints.value = it },
                    onGatePassConfig = { membershipGatePassDeduction.value = it },
                    onHippoConfig = { membershipHippoDeduction.value = it }
                )
                // No code was sent: nothing is left waiting on one.
                codeSendState.value = CodeSendState.Success(0L)
            }
            is SendCodeResult.Error -> {
                // Only the exact strings "Failed to send code" and "Sign in failed" are swapped
                // for the caller's localized messages. For example, "Sign in failed" becomes
                // signInFailedMsg, and any other message is shown unchanged.
                membershipError.value = when (result.message) {
                    "Failed to send code" -> codeSendFailedMsg
                    "Sign in failed" -> signInFailedMsg
                    else -> result.message
                }
                // Failed keeps the service's raw message, not the localized text shown in
                // membershipError.
                codeSendState.value = CodeSendState.Failed(result.message)
            }
        }
    } finally {
        // Bumped after every attempt, whether it succeeded or threw.
        codeSendNonce.value = codeSendNonce.value + 1
    }
}
