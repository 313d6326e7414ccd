/*
 * Composable label for the detail dialog that takes the integer from the shared countdown state
 * through detailDialogCountdown and inserts it into the vending_cancel_countdown string resource.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalsalia.R

internal class DetailDialogCountdownLabel(
    private val countdownState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(stringResource(R.string.vending_cancel_countdown, detailDialogCountdown(countdownState)))
    }
}
