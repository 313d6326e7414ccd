/*
 * Fetches the channels that can be used to verify a phone number at a store, then either signs the
 * member in straight away or moves the flow to channel selection. If the server says verification
 * can be skipped, it hands off to autoSignInAndFetchBalance. Each piece of Compose state is
 * wrapped in a small setter or updater object so that helper can write results back. Otherwise the
 * channel list and default are stored and membershipStep becomes ChannelSelection. A failed or
 * throwing request leaves a single fallback channel and the supplied error message.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.ChannelOption
import com.dalsalia.network.PointsDeductionConfig
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.ui.vending.membership.MembershipStep
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadChannelOptions(
    apiService: ApiService, storeHID: String?, ac: String, phone: String, octopusPaymentService: OctopusPaymentService?, loadCouponsOnSignIn: suspend (String) -> Unit,
    channelLoadFailedMsg: String,
    membershipChannelsLoading: MutableState<Boolean>,
    vendingToken: MutableState<String?>,
    membershipMaskedPhone: MutableState<String?>,
    membershipBalance: MutableState<BigDecimal?>,
    isRedeemTab: Boolean,
    membershipStep: MutableState<MembershipStep>,
    scope: CoroutineScope,
    redeemCart: MutableState<Map<Int, Int>>,
    redemptionSeq: MutableIntState,
    redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    redemptionError: MutableState<String?>,
    redemptionLoading: MutableState<Boolean>,
    groupId: Int,
    context: Context,
    membershipError: MutableState<String?>,
    membershipPoints: MutableState<Int?>,
    membershipGatePassDeduction: MutableState<PointsDeductionConfig?>,
    useGatePassPoints: MutableState<Boolean>,
    membershipHippoDeduction: MutableState<PointsDeductionConfig?>,
    useHippoPoints: MutableState<Boolean>,
    membershipHippoPoints: MutableState<Int?>,
    channelOptions: MutableState<List<ChannelOption>?>,
    channelDefault: MutableState<String>,
    channelLastChannel: MutableState<String?>
) {
    // Any thrown exception other than cancellation lands in the same fallback as an unsuccessful
    // response.
    try {
        // A null storeHID throws here, and the generic catch turns that into the fallback path
        // rather than a crash.
        val ccResp = apiService.getChannelOptions(storeHID!!, ac, phone)
        val body = ccResp.body()
        if (ccResp.isSuccessful && body != null) {
            if (body.skipVerification) {
                // Already verified — auto sign-in, skip OTP
                membershipChannelsLoading.value = false
                // A null octopusPaymentService also throws inside the try, so it ends in the
                // fallback channel and ChannelSelection even though loading was already cleared.
                autoSignInAndFetchBalance(
                    octopusPaymentService!!, storeHID, ac, phone,
                    VendingTokenSetter(vendingToken),
                    MembershipMaskedPhoneSetter(membershipMaskedPhone),
                    MembershipBalanceSetter(membershipBalance),
                    PostLoginStepRunner(isRedeemTab, membershipStep, storeHID, scope, vendingToken, redeemCart, redemptionSeq, redemptionPreview, redemptionError, redemptionLoading, apiService, groupId, context),
                    MembershipErrorSetter(membershipError),
                    loadCouponsOnSignIn,
                    MembershipPointsUpdater(membershipPoints, membershipGatePassDeduction, useGatePassPoints, membershipHippoDeduction, useHippoPoints),
                    MembershipHippoPointsSetter(membershipHippoPoints),
                    MembershipGatePassDeductionSetter(membershipGatePassDeduction),
                    MembershipHippoDeductionSetter(membershipHippoDeduction)
                )
                // Returning here skips the ChannelSelection step at the end, leaving the step to
                // whatever the post-login runner sets.
                return
            } else {
                channelOptions.value = body.channels
                // An empty default falls back to "whatsapp"; for example "" becomes "whatsapp" and
                // "sms" stays "sms".
                channelDefault.value = body.defaultChannel.ifEmpty { "whatsapp" }
                channelLastChannel.value = body.lastChannel
            }
        } else {
            channelOptions.value = listOf(ChannelOption.fallback())
            membershipError.value = channelLoadFailedMsg
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a channel-load
        // failure.
        throw e
    } catch (_: Exception) {
        channelOptions.value = listOf(ChannelOption.fallback())
        membershipError.value = channelLoadFailedMsg
    }
    // Reached after success, an unsuccessful response or a caught exception, but never after the
    // skip-verification return.
    membershipChannelsLoading.value = false
    membershipStep.value = MembershipStep.ChannelSelection(ac, phone)
}
