/*
 * Shows either a small spinner or the claim label inside a button row. The choice depends on the
 * claiming flag read from the passed state.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalsalia.R

@Composable
fun RowScope.VendingCouponClaimButtonContent(couponClaiming: MutableState<Boolean>) {
    // While the flag is true the label is replaced rather than shown next to the spinner, so the
    // button never shows both.
    if (isCouponClaiming(couponClaiming)) {
        // A 16 dp size with a 2 dp stroke keeps the spinner small enough for the row.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(stringResource(R.string.coupon_claim))
    }
}
