/*
 * Packs the state holders and services that applyPostLoginStep needs into a no-argument function
 * object. A sign-in helper can then start the post-login step without knowing any of those
 * parameters.
 */
package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.ui.vending.membership.MembershipStep
import kotlinx.coroutines.CoroutineScope

internal class PostLoginStepRunner(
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
) : (() -> Unit) {
    /**
     * Each call forwards the captured arguments in the same order. The MutableState holders
     * themselves are passed rather than their values, while isRedeemTab, storeHID and groupId stay
     * fixed at construction.
     */
    override fun invoke() {
        applyPostLoginStep(isRedeemTab, membershipStep, storeHID, scope, vendingToken, redeemCart, redemptionSeq, redemptionPreview, redemptionError, redemptionLoading, apiService, groupId, context)
    }
}
