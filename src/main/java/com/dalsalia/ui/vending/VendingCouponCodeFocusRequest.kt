/*
 * Waits 100 ms and then asks the code field to take focus.
 */
package com.dalsalia.ui.vending

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun VendingCouponCodeFocusRequest(couponCodeFocus: FocusRequester) {
    delay(100)
    couponCodeFocus.requestFocus()
}
