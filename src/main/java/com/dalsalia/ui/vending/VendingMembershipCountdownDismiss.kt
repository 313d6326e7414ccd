/*
 * Builds a callback that raises the membership countdown key by one, for example 4 to 5, and hides
 * the coupon dialog at once, without the selection reset's delay.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun VendingMembershipCountdownDismiss(
    membershipCountdownKey: MutableIntState,
    showCouponDialog: MutableState<Boolean>
): () -> Unit = {
    setMembershipCountdownKey(
        membershipCountdownKey,
        getMembershipCountdownKey(membershipCountdownKey) + 1
    )
    setShowCouponDialog(showCouponDialog, false)
}
