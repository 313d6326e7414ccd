/*
 * Builds a callback that clears the selected coupon and marks that no coupon was chosen on
 * purpose. It then moves the membership countdown key to a new value, for example 3 to 4, and
 * hides the coupon dialog 200 ms later.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun VendingCouponSelectionReset(
    scope: CoroutineScope,
    selectedCouponId: MutableState<Int?>,
    explicitlyNoCoupon: MutableState<Boolean>,
    membershipCountdownKey: MutableIntState,
    showCouponDialog: MutableState<Boolean>
): () -> Unit = {
    setSelectedCouponId(selectedCouponId, null)
    setExplicitlyNoCoupon(explicitlyNoCoupon, true)
    setMembershipCountdownKey(
        membershipCountdownKey,
        getMembershipCountdownKey(membershipCountdownKey) + 1
    )
    scope.launch {
        // The wait runs in a launched coroutine, so the callback returns at once; if the scope is
        // cancelled first, the dialog stays open.
        delay(200)
        setShowCouponDialog(showCouponDialog, false)
    }
}
