/*
 * Builds a callback that hides the code dialog, blanks the code and claim message, and shows the
 * coupon dialog again, so the next code entry starts empty.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

fun VendingCouponCodeDialogReset(
    showCouponCodeDialog: MutableState<Boolean>,
    couponCode: MutableState<String>,
    couponClaimMessage: MutableState<String?>,
    showCouponDialog: MutableState<Boolean>
): () -> Unit = {
    setShowCouponCodeDialog(showCouponCodeDialog, false)
    setCouponCode(couponCode, "")
    setCouponClaimMessage(couponClaimMessage, null)
    setShowCouponDialog(showCouponDialog, true)
}
