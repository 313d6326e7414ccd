/*
 * Zero-argument callback that forwards its captured store ID, group ID, tab flag, coroutine scope,
 * API service, Android context and redemption state holders to applyPostLoginStep. Each invocation
 * makes one such call with the same objects. Because the MutableState holders themselves are
 * captured, not their values, that function sees the current token, cart, sequence and preview at
 * the time of the call.
 */
package com.dalsalia.ui.vending

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalsalia.network.ApiService
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.ui.vending.membership.MembershipStep

import kotlinx.coroutines.CoroutineScope

private class PostLoginStepAction(
    private val isRedeemTab: Boolean,
    private val membershipStep: MutableState<MembershipStep>,
    private val storeHID: String,
    private val scope: CoroutineScope,
    private val vendingToken: MutableState<String?>,
    private val redeemCart: MutableState<Map<Int, Int>>,
    private val redemptionSeq: MutableIntState,
    private val redemptionPreview: MutableState<RedemptionPreviewResponse?>,
    private val redemptionError: MutableState<String?>,
    private val redemptionLoading: MutableState<Boolean>,
    private val apiService: ApiService,
    private val groupId: Int,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        // The constructor's scope goes in as membershipLoginScope and membershipStep as
        // membershipStepState. Every other argument keeps its own name.
        applyPostLoginStep(
            isRedeemTab = isRedeemTab,
            membershipStepState = membershipStep,
            storeHID = storeHID,
            membershipLoginScope = scope,
            vendingToken = vendingToken,
            redeemCart = redeemCart,
            redemptionSeq = redemptionSeq,
            redemptionPreview = redemptionPreview,
            redemptionError = redemptionError,
            redemptionLoading = redemptionLoading,
            apiService = apiService,
            groupId = groupId,
            context = context,
        )
    }
}
