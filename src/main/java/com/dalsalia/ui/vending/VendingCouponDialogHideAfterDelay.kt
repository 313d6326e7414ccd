/*
 * Suspends for 200 ms and then hides the coupon dialog; if the caller's coroutine is cancelled
 * during the wait, the dialog stays shown.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun VendingCouponDialogHideAfterDelay(showCouponDialog: MutableState<Boolean>) {
    delay(200)
    setShowCouponDialog(showCouponDialog, false)
}
