package com.dalsalia.ui.vending.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.dalsalia.R

// Button label showing the seconds left before the points modal closes.
internal fun memberContentModalCountdownText(
    modalCountdown: MutableIntState,
): @Composable RowScope.() -> Unit = {
    Text(stringResource(
                    R.string.close_countdown,
                    modalCountdown.intValue
                ))
}
