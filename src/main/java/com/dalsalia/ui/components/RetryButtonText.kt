package com.dalsalia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.dalsalia.R

/**
 * Retry button text: shows the remaining countdown while it runs,
 * otherwise the plain retry label.
 */
@Composable
internal fun RowScope.RetryButtonText(retryCountdown: MutableIntState) {
    // Any positive count shows the countdown string with that number; zero or below shows the
    // plain retry label.
    Text(
        if (retryCountdown.intValue > 0) {
            stringResource(R.string.retry_countdown, retryCountdown.intValue)
        } else {
            stringResource(R.string.retry)
        },
    )
}
