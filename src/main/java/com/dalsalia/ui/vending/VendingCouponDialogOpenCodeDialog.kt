/*
 * Builds a callback that hides the coupon dialog, blanks the code and claim message, and then
 * shows the code dialog, so code entry always opens empty.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

fun VendingCouponDialogOpenCodeDialog(
    showCouponDialog: MutableState<Boolean>,
    couponCode: MutableState<String>,
    couponClaimMessage: MutableState<String?>,
    showCouponCodeDialog: MutableState<Boolean>
): () -> Unit = {
    setShowCouponDialog(showCouponDialog, false)
    setCouponCode(couponCode, "")
    setCouponClaimMessage(couponClaimMessage, null)
    setShowCouponCodeDialog(showCouponCodeDialog, true)
}
