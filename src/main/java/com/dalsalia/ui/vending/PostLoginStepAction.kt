package com.dalsalia.ui.vending

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalsalia.network.ApiService
import com.dalsalia.network.RedemptionPreviewResponse
import com.dalsalia.ui.vending.membership.MembershipStep
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every state holder and dependency that applyPostLoginStep needs, so the post-login step
 * can be handed out as a no-argument callback.
 */
private class PostLoginStepAction(
    private val isRedeemTab: Boolean,
    private val membershipStepDelegate: MutableState<MembershipStep>,
    private val storeHID: String,
    private val scope: CoroutineScope,
    private val vendingTokenDelegate: MutableState<String>,
    private val redeemCartDelegate: MutableState<Map<Int, Int>>,
    private val redemptionSeqDelegate: MutableIntState,
    private val redemptionPreviewDelegate: MutableState<RedemptionPreviewResponse?>,
    private val redemptionErrorDelegate: MutableState<String?>,
    private val redemptionLoadingDelegate: MutableState<Boolean>,
    private val apiService: ApiService,
    private val groupId: Int,
    private val context: Context,
) : () -> Unit {
    /**
     * The state holders themselves are passed, so the step sees their values at call time rather
     * than at construction.
     */
    override fun invoke() {
        applyPostLoginStep(
            isRedeemTab, membershipStepDelegate, storeHID, scope, vendingTokenDelegate,
            redeemCartDelegate, redemptionSeqDelegate, redemptionPreviewDelegate,
            redemptionErrorDelegate, redemptionLoadingDelegate, apiService, groupId, context,
        )
    }
}
