/*
 * Shows the code dialog's close countdown as text by formatting the close_countdown string
 * resource with the count read from the passed int state.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.dalsalia.R

@Composable
fun RowScope.VendingCouponCodeDialogCountdownText(couponCodeDialogCountdown: MutableIntState) {
    // The count is the format argument, so a count of 5 is put into the close_countdown text as 5.
    Text(
        stringResource(
            R.string.close_countdown,
            getCouponCodeDialogCountdown(couponCodeDialogCountdown)
        )
    )
}
